package com.jalvelia.www.libhid;

/**
 * Request codes and bmRequestType values for HID class requests on an interface.
 */
public interface HIDConsts {
    /**
     *Request Type (bmRequestType) (D6…D5)
     * Bits  [6..5] Description
     * D6…D5
     * 00   Standard
     * 01   Class
     * 10   Vendor
     * 11   Reserved
     */
     byte REQMODE_CLASS  =         1;

    /**
     * Request Type (bmRequestType) (D7)
     * Bit [7] Description
     * 0   Host-to-device
     * 1   Device-to-host
     */
     byte REQDIR_HostToDev  =   0x00;
     byte REQDIR_DevToHost   =   0x01;

    /**
     * Request Type (bmRequestType) (D0…D4)
     * Bits [4..0] Description
     * 0    Device
     * 1    Interface
     * 2    Endpoint
     * 3    Other
     * 4-31 Reserved
     */
     byte REQOBJ_INTERFACE=  1;

    /**
     * Request Type HostToDev
     * bit(7)      0
     * bit(6~5)    1
     * bit(4~0)    1
     */
    int REQTYPE_HID_IN= (REQDIR_HostToDev<<7)|(REQMODE_CLASS<<5)|(REQOBJ_INTERFACE);

    /**
     * Request Type DevToHost
     * bit(7)      1
     * bit(6~5)    1
     * bit(4~0)    1
     */
     int REQTYPE_HID_OUT= (REQDIR_DevToHost<<7)|(REQMODE_CLASS<<5)|(REQOBJ_INTERFACE);

    //Class-specific Request Codes
     byte REQ_GET_REPORT   =   0x01;
     byte REQ_GET_IDLE     =   0x02;
     byte REQ_GET_PROTOCOL =   0x03;
     byte REQ_SET_REPORT   =   0x09;
     byte REQ_SET_IDLE     =   0x0A;
     byte REQ_SET_PROTOCOL =   0x0B;

    //Report Type, Feature, input and output
     byte REPMODE_INPUT=           1;
     byte REPMODE_OUTPUT=     2;
     byte REPMODE_FEATURE=         3;

    //PROTOCOL Code for REQ_SET_PROTOCOL
     byte PROTPCPL_BOOT=           0;
     byte PROTPCPL_REPORT=         1;

    //default Time out milliseconds
     int DEF_TIMEOUT=          5000;
}
