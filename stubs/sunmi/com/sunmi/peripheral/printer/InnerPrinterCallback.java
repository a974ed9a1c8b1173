// Stand-in for the Sunmi printer library's (com.sunmi:printerlibrary) connection callback; see SunmiPrinterService.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);
    protected abstract void onDisconnected();
}
