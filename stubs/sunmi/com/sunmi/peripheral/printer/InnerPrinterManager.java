// Stand-in for the Sunmi printer library's (com.sunmi:printerlibrary) service binder: it "binds" at once to the
// one SunmiPrinterService stand-in of this process.
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
    private static final InnerPrinterManager peldany = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() { return peldany; }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        // Connects synchronously and always succeeds, unlike Sunmi's asynchronous bind.
        callback.onConnected(SunmiPrinterService.szolgaltatas);
        return true;
    }
}
