/*
 * Checked exception that HidItem.open throws when the device, its interface or its connection is
 * missing.
 */
package com.jalvelia.www.libhid;

public class DeviceNotFoundException extends Exception {
    public DeviceNotFoundException(){
        super();
    }
    public DeviceNotFoundException(String msg){
        super(msg);
    }
}
