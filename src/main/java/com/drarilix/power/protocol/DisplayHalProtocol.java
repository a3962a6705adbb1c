/*
 * Defines the codes for the backlight control command: a CID byte and an MID byte, the command's
 * log name and function id, and single-bit values for the backlights. A toString method turns such
 * a byte into a label through Utils.byte2hex.
 */
package com.drarilix.power.protocol;

public class DisplayHalProtocol {
    private static final String TAG = DisplayHalProtocol.class.getSimpleName();

    /**
     * (byte)0x8C narrows to -116 because Java bytes are signed, so compare it only with other
     * bytes, or mask a received value with 0xFF before comparing it with 0x8C.
     */
    public static final byte CID_VIDEOSETUP              = (byte)0x8C;

    public static final byte MID_VIDEOSETUP              = (byte)0x08;

    //[ Apply Backlight Control (LCD_TURN_BACKLIGHT_C)
    public static class Lcd_Turn_Backlight_C {
        public static final String name = "LCD_TURN_BACKLIGHT_C";
        /**
         * The high byte 0x08 equals MID_VIDEOSETUP.
         */
        public static final int functionId = 0x0801;
    }
    //] Apply Backlight Control (LCD_TURN_BACKLIGHT_C)

    public static class BackLightControlType {
        public static final byte ALL_OFF    = (byte)0x00;
        public static final byte FRONT_ON   = (byte)0x01;
        public static final byte REAR_L_ON  = (byte)0x02;
        public static final byte REAR_R_ON  = (byte)0x04;

        public static String toString(byte data) {
            // The switch matches exact values only, so a byte with two bits set falls to default
            // and is reported as unknown; for example FRONT_ON|REAR_L_ON gives 0x03.
            switch(data) {
                case ALL_OFF:       return "BackLightControlType : ALL_OFF (0x" + Utils.byte2hex(data) + ")";
                case FRONT_ON:      return "BackLightControlType : FRONT_ON (0x" + Utils.byte2hex(data) + ")";
                case REAR_L_ON:     return "BackLightControlType : REAR_L_ON (0x" + Utils.byte2hex(data) + ")";
                case REAR_R_ON:     return "BackLightControlType : REAR_R_ON (0x" + Utils.byte2hex(data) + ")";
                default:            return "Unknown BackLightControlType:(0x " + Utils.byte2hex(data) + ")";
            }
        }
    }
}
