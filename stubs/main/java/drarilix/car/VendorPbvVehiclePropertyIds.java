/*
 * Stand-in for the vehicle HAL's vendor property names (outside code): the names of the vendor
 * properties that this project uses, and the hex id for any other.
 */
package drarilix.car;

import android.util.SparseArray;

public final class VendorPbvVehiclePropertyIds {
    private static final SparseArray<String> NAMES = new SparseArray<>();

    static {
        NAMES.put(0x21404000, "VENDOR_ACC_STATE");
        NAMES.put(0x21702500, "PRTC_PWR_STATE_M");
        NAMES.put(0x21403501, "PRTC_PWR_AV_C");
        NAMES.put(0x21403502, "PRTC_PWR_SYSTEM_OFF_COMPLETE_C");
        NAMES.put(0x21703503, "PRTC_PWR_MICOM_STATE_KEEP_C");
        NAMES.put(0x21403504, "PRTC_PWR_ADM_SETTING_ON_OFF_C");
        NAMES.put(0x21402501, "PRTC_PWR_BATT_9V_STATUS_M");
        NAMES.put(0x21703207, "PRTC_LCD_TURN_BACKLIGHT_C");
        NAMES.put(0x21703608, "PRTC_SYS_SYSTEM_SETTING_C");
        NAMES.put(0x21401265, "CAN_HU_WELCOMREADY");
        NAMES.put(0x21400314, "CAN_CLU_WELCOMSTARTREQ");
        NAMES.put(0x214002C6, "CAN_RSPA_MODSTA_SMK");
        NAMES.put(0x21402006, "PRTC_VEHICLE_HW_WIRE_DOOR_OPEN_STATUS_M");
        NAMES.put(557847386, "VENDOR_PBV_HU_TIMEFORMAT");
        NAMES.put(557847384, "VENDOR_PBV_HU_DISPLAYYEAR1");
        NAMES.put(557847385, "VENDOR_PBV_HU_DISPLAYYEAR2");
        NAMES.put(557847382, "VENDOR_PBV_HU_DISPLAYMONTH");
        NAMES.put(557847157, "VENDOR_PBV_HU_DISPLAYDAY");
        NAMES.put(557847379, "VENDOR_PBV_HU_DISPLAYAMPMINFO");
        NAMES.put(557847380, "VENDOR_PBV_HU_DISPLAYHOUR");
        NAMES.put(557847381, "VENDOR_PBV_HU_DISPLAYMINUTE");
        NAMES.put(557847383, "VENDOR_PBV_HU_DISPLAYSECOND");
        NAMES.put(557842549, "FCA_ONOFFEQUIPSTA");
        NAMES.put(557842567, "BCA_ONOFFEQUIPSTA");
        NAMES.put(557842568, "BCW_ONOFFEQUIPSTA");
        NAMES.put(557842547, "FCA_FRONOFFEQUIPSTA");
        NAMES.put(557843726, "BCA_ONOFFEQUIP2STA");
        NAMES.put(557842487, "CLU_ADASWARNSNDSTAT");
        NAMES.put(557842485, "AMP_SUPPORTWRNPROMPTMODE");
    }

    private VendorPbvVehiclePropertyIds() {
    }

    public static String toString(int propertyId) {
        return NAMES.get(propertyId, "0x" + Integer.toHexString(propertyId));
    }
}
