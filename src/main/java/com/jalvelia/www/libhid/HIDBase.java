/*
 * Concrete control request that keeps bmRequestType, request code, report ID, interface index,
 * data buffer and length in plain fields. The buffer stays null and the length 0 until their
 * setters run. wValue is always 0 here; subclasses override getTransferValue to pack their own
 * fields into it.
 */
package com.jalvelia.www.libhid;

public class HIDBase extends HIDAbstract {
    /**
     * bmRequestType of the control transfer
     */
    private int reqType;
    public int getREQType(){
        return reqType;
    }
    protected void setReqType(int reqType){
        this.reqType=reqType;
    }

    /**
     * requestId, stand def:
     * 0x09 setReport
     * 0x01 getReport
     * 0x0A setIdle
     * 0x02 getIdle
     * 0x0B setBoot
     * 0x03 getBoot
     */
    private int request;
    public int getRequest(){
        return request;
    }
    protected void setRequest(int rtype){
        request=rtype;
    }

    private byte reportID;
    public byte getReportID() {
        return reportID;
    }
    public void setReportID(byte reportID) {
        this.reportID = reportID;
    }

    /**
     * The arguments map in order to bmRequestType, request code, report ID and wIndex; the last
     * two are narrowed to a byte.
     */
    public HIDBase(int reqType,int reqDataMode, int iRptId, int iInterfaceIndex){
        this.reqType=reqType;
        this.request=reqDataMode;
        this.reportID=(byte)iRptId;
        this.interfaceIndex=(byte)iInterfaceIndex;
    }

    /**
     * Field initializers run before the constructor body, so this 0 never replaces the index the
     * constructor set.
     */
    private int interfaceIndex=0;
    public void setIndex(int index){
        interfaceIndex=index;
    }
    public int getIndex(){
        return interfaceIndex;
    }

    @Override
    public int getTransferValue(){
        return 0;
    }

    byte[] transferData=null;
    public void setTransferData(byte[] data){
        transferData=data;
    }
    @Override
    public byte[] getTransferData(){
        return transferData;
    }

    private int transferCount;
    public void setTransferCount(int length){
        transferCount=length;
    }
    @Override
    public int getTransferCount(){
        return transferCount;
    }
}
