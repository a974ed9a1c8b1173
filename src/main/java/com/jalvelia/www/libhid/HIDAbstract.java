/*
 * Describes one USB control request through abstract getters for its setup fields and data, plus a
 * timeout that defaults to 5000 ms. transfer passes these, in order, to controlTransfer and
 * returns its result: the byte count, or a negative value on failure.
 */
package com.jalvelia.www.libhid;

import android.hardware.usb.UsbDeviceConnection;

public abstract class HIDAbstract{
    private int timeOut=5000;
    public void setTimeOut(int timeOut){
        this.timeOut=timeOut;
    }
    public int getTimeOut(){
        return timeOut;
    }

    public abstract int getREQType();
    public abstract int getRequest();
    public abstract int getTransferValue();
    public abstract int getIndex();
    public abstract byte[] getTransferData();
    public abstract int getTransferCount();

    public int transfer(UsbDeviceConnection conn){
        return conn.controlTransfer(getREQType(),
                getRequest(),
                getTransferValue(),getIndex(),
                getTransferData(),getTransferCount(),
                getTimeOut());
    }
}
