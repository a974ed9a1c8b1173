/*
 * Builds a HID set-idle or get-idle control request. getIdleConfigure makes the host-to-device
 * 0x21 set request, which carries the idle duration. Idle makes the device-to-host 0xA1 get
 * request, which has no data buffer.
 */
package com.jalvelia.www.libhid;

import static com.jalvelia.www.libhid.HIDConsts.*;

public class HIDIdle extends HIDBase {
    private byte idleSpeed=0;//Duration,0:infinity, x*4MS

    protected HIDIdle(int iReqType, byte requestDuration){
        super(iReqType,(iReqType==REQTYPE_HID_IN)? REQ_SET_IDLE:REQ_GET_IDLE,0,0);
        switch (iReqType){
            case REQTYPE_HID_IN:
                setIdleSpeed(requestDuration);
                break;
            default:
                setTransferData(null);
                setTransferCount(0);
                break;
        }
    }

    public byte getIdleSpeed(){
        return idleSpeed;
    }
    /**
     * Also stores the duration as a one-byte data stage of length 1.
     */
    public void setIdleSpeed(byte idleSpeed){
        this.idleSpeed=idleSpeed;
        //可以向数据包传这个数据，若只在请求包写入此数据值，则可以不传
        this.setTransferCount(1);
        this.setTransferData(new byte[]{(byte)idleSpeed});
    }

    @Override
    public int getTransferValue(){
        switch (getREQType()){
            case REQTYPE_HID_IN:
                // The duration goes in the high byte and the report ID in the low byte, so a
                // duration of 25 with report ID 0 gives 0x1900.
                return (idleSpeed<<8)|getReportID();
            default:
                return 0|getReportID();
        }
    }

    //Idle rate
    public static HIDIdle Idle(){
        return new HIDIdle(REQTYPE_HID_OUT,(byte)0);
    }
    public static HIDIdle getIdleConfigure(byte requestDuration){
        return new HIDIdle(REQTYPE_HID_IN,requestDuration);
    }
}
