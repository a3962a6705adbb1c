/*
 * Declares int ids for vendor vehicle properties: an ACC state id, ids named after the power
 * messages, a backlight id, a system setting id, and several CAN and wired-door status ids.
 * toString never reads these constants. It passes the id to VendorPbvVehiclePropertyIds.toString,
 * so every label it returns comes from that class.
 */
package com.drarilix.power.protocol;

import drarilix.car.VendorPbvVehiclePropertyIds;

/**
 * Vendor vehicle property IDs.
 */

public class VehiclePropertyIds {

    public static final int ID_VENDOR_ACC_STATE                                                   = 0x21404000;

    /**
     * These ids match the PowerHalProtocol messages by name only; nothing here maps an id to a
     * function id such as 0x8401.
     */
    public static final int ID_PRTC_PWR_STATE_M                                                   = 0x21702500;
    public static final int ID_PRTC_PWR_AV_C                                                      = 0x21403501;
    public static final int ID_PRTC_PWR_SYSTEM_OFF_COMPLETE_C                                     = 0x21403502;
    public static final int ID_PRTC_PWR_MICOM_STATE_KEEP_C                                        = 0x21703503;
    public static final int ID_PRTC_PWR_ADM_SETTING_ON_OFF_C                                      = 0x21403504;
    public static final int ID_PRTC_PWR_BATT_9V_STATUS_M                                          = 0x21402501;


    public static final int ID_PRTC_LCD_TURN_BACKLIGHT_C                                          = 0x21703207;

    public static final int ID_PRTC_SYS_SYSTEM_SETTING_C                                          = 0x21703608;

    public static final int ID_CAN_HU_WELCOMREADY                                                 = 0x21401265;

    public static final int ID_CAN_CLU_WELCOMSTARTREQ                                             = 0x21400314;

    public static final int ID_CAN_RSPA_MODSTA_SMK                                                = 0x214002C6;

    public static final int ID_PRTC_VEHICLE_HW_WIRE_DOOR_OPEN_STATUS_M                            = 0x21402006;

    public static  String toString(int vehicleproperty) {
         // A one-line delegate that adds no lookup or fallback of its own for ids declared above.
         return VendorPbvVehiclePropertyIds.toString(vehicleproperty);
    }


}
