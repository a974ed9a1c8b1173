/*
 * Builds HID get-report or set-report control requests for input (1), output (2) or feature (3)
 * reports. The plain factories make device-to-host 0xA1 get requests, and the Configure factories
 * make host-to-device 0x21 set requests. Neither sets a data buffer, so callers must supply the
 * buffer and its length before transfer.
 */
package com.jalvelia.www.libhid;

import static com.jalvelia.www.libhid.HIDConsts.*;

public class HIDReport extends HIDBase{
    private byte reportMode;
    public byte getReportMode(){
        return reportMode;
    }
    protected void setReportMode(byte reportMode){
        this.reportMode=reportMode;
    }

    protected HIDReport(int reqType, byte reportType){
        super(reqType,(reqType==REQTYPE_HID_IN)?   REQ_SET_REPORT:REQ_GET_REPORT, 0, 0);
        reportMode=reportType;
    }

    @Override
    public int getTransferValue(){
        // The report type goes in the high byte and the report ID in the low byte, so a feature
        // report with ID 5 gives 0x0305.
        return (reportMode<<8|getReportID());
    }

    /*
    * Report
    * */
    public static HIDReport OutputReport(){
        return new HIDReport(REQTYPE_HID_OUT,REPMODE_OUTPUT);
    }
    public static HIDReport InputReport(){
        return new HIDReport(REQTYPE_HID_OUT,REPMODE_INPUT);
    }
    public static HIDReport FeatureReport(){
        return new HIDReport(REQTYPE_HID_OUT,REPMODE_FEATURE);
    }

    /*
     * ReportConfigure
     * */
    public static HIDReport OutputConfigureReport(){
        return new HIDReport(REQTYPE_HID_IN,REPMODE_OUTPUT);
    }
    public static HIDReport InputConfigureReport(){
        return new HIDReport(REQTYPE_HID_IN,REPMODE_INPUT);
    }
    public static HIDReport FeatureConfigureReport(){
        return new HIDReport(REQTYPE_HID_IN,REPMODE_FEATURE);
    }
}
