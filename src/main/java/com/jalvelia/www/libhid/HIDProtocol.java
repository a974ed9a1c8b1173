/*
 * Builds a HID set-protocol or get-protocol control request. getProtocolConfigure makes the
 * host-to-device 0x21 set request carrying the protocol byte. Protocol makes the device-to-host
 * 0xA1 get request, with a null buffer and length 0.
 */
package com.jalvelia.www.libhid;

import static com.jalvelia.www.libhid.HIDConsts.*;

public class HIDProtocol extends HIDBase{
    /**
     * protocol value
     * 0x00 Boot Protocol
     * 0x01 Report Protocol
     */
    private byte protocol;
    public byte getProtocol(){
        return protocol;
    }
    /**
     * Mirrors the value into a one-byte data buffer with length 1.
     */
    public void setProtocol(byte protocol){
        this.protocol=protocol;

        //可以向数据包传这个数据，若只在请求包写入此数据值，则可以不传
        this.setTransferCount(1);
        this.setTransferData(new byte[]{(byte)protocol});
    }

    @Override
    public int getTransferValue(){
        // Only the set request puts the protocol into wValue, so choosing report protocol gives 1;
        // the get request sends 0.
        switch (this.getREQType()){
            case REQTYPE_HID_IN:
                return this.protocol;
            default:
                return 0;
        }
    }

    protected HIDProtocol(int iReqType, byte protocol){
        super(iReqType,(iReqType==REQTYPE_HID_IN)? REQ_SET_PROTOCOL:REQ_GET_PROTOCOL,0,0);
        switch (iReqType) {
            case REQTYPE_HID_IN:
                this.setProtocol(protocol);
                break;
            default://keep null
                setTransferData(null);
                setTransferCount(0);
                break;
        }
    }

    public static HIDProtocol Protocol(){
        return new HIDProtocol(REQTYPE_HID_OUT,(byte)0);
    }
    public static HIDProtocol getProtocolConfigure(byte protocol){
        return new HIDProtocol(REQTYPE_HID_IN,protocol);
    }

}
