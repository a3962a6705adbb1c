package com.drarilix.power.protocol;

public class Utils {
    /**
     * The byte as two lowercase hex digits, e.g. (byte)0x8C gives "8c".
     */
    public static String byte2hex(byte data) {
        return String.format("%02x", data & 0xff);
    }
}
