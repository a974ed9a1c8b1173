// Stand-in for the built-in printer service of a Sunmi device (library com.sunmi:printerlibrary, not served by
// any registry). It reports the state a test or run sets (default 505 = no printer) and the paper width
// (1 = 58 mm, 2 = 80 mm), and records every raw print job it accepts.
package com.sunmi.peripheral.printer;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SunmiPrinterService {
    /**
     * A static shared instance; in the Sunmi library the service is a binder interface handed over
     * after binding to the device's printer service, and its methods declare RemoteException,
     * which these never throw.
     */
    public static final SunmiPrinterService szolgaltatas = new SunmiPrinterService();

    /** updatePrinterState(): 1 = ready, 4 = out of paper, 505 = no printer ... */
    public static volatile int allapot = 505;
    public static volatile int papir = 1;
    /** The jobs printed so far, one byte array per job (one per commit in buffered mode). */
    public static final List<byte[]> nyomtatott = new CopyOnWriteArrayList<>();

    private ByteArrayOutputStream puffer = null;

    public int updatePrinterState() { return allapot; }

    public int getPrinterPaper() { return papir; }

    public synchronized void sendRAWData(byte[] data, InnerResultCallback callback) {
        if (puffer != null) { puffer.write(data, 0, data.length); return; }
        boolean kesz = allapot == 1;
        if (kesz) nyomtatott.add(data.clone());
        if (callback != null) callback.onRunResult(kesz);
    }

    public synchronized void enterPrinterBuffer(boolean clean) {
        if (clean || puffer == null) puffer = new ByteArrayOutputStream();
    }

    public synchronized void commitPrinterBufferWithCallback(InnerResultCallback callback) {
        byte[] adat = puffer == null ? new byte[0] : puffer.toByteArray();
        puffer = new ByteArrayOutputStream();
        boolean kesz = allapot == 1;
        if (kesz) nyomtatott.add(adat);
        callback.onRunResult(kesz);
        if (kesz) callback.onPrintResult(0, null);
    }

    public synchronized void exitPrinterBuffer(boolean commit) {
        if (commit && puffer != null && puffer.size() > 0 && allapot == 1) nyomtatott.add(puffer.toByteArray());
        puffer = null;
    }
}
