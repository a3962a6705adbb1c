/*
 * Holds shared constants for key handling: one integer identifier, two string names, a set of
 * integer priority levels, and a switch that turns a priority back into a readable label.
 */
package com.drarilix.key;

public class DrarilixKeyConstants {
	public static final int ID_PRTC_KEY_M =	0x2170_2300;
	
    public static final String ROOMMIRROR = "RoomMirror";
    public static final String STEERBUTTONS = "SteerButton";
    
    /**
     * Every priority value here is distinct, and priorityToString relies on that: two constants
     * with the same value would be duplicate case labels, and the switch would not compile. Values
     * span 10 to 300 and are not declared in order.
     */
    public static final int PRIORITY_RADIO = 10;
    public static final int PRIORITY_VALETMODE = 90;
    public static final int PRIORITY_UPDATE = 100;
    public static final int PRIORITY_EMERGENCY = 200;
    public static final int PRIORITY_UVOTELE = 199;
    public static final int PRIORITY_ACCSTATUS = 300;
    
    public static final int PRIORITY_CARLIFE = 48;
    public static final int PRIORITY_CARPLAY_SIRI = 50;
    public static final int PRIORITY_VOICE_MEMO = 51;
    public static final int PRIORITY_REAR_TALK = 52;
    public static final int PRIORITY_NATURE_SOUND = 53;
    
    public static final int PRIORITY_NAVI = 61;
    public static final int PRIORITY_SPECIALKEY = 62;
    public static final int PRIORITY_VR = 63;
    public static final int PRIORITY_AA_GSA = 65;
    public static final int PRIORITY_ALMOSTKEY = 70;

    /**
     * Matches the value against each priority constant and returns a fixed label. A label is not
     * always the constant's name: 199 yields "UVOCALL" and 100 yields "UPDATE".
     */
    public static String priorityToString(int priority) {
        switch (priority) {
            case PRIORITY_VALETMODE:
                return "PRIORITY_VALETMODE";
            case PRIORITY_UPDATE:
                return "UPDATE";
            case PRIORITY_EMERGENCY:
                return "EMERGENCY";
            case PRIORITY_UVOTELE:
                return "UVOCALL";
            case PRIORITY_ACCSTATUS:
                return "ACCSTATUS";

            case PRIORITY_CARLIFE:
                return "CARLIFE";
            case PRIORITY_CARPLAY_SIRI:
                return "CARPLAY_SIRI";
            case PRIORITY_VOICE_MEMO:
                return "VOICEMEMO";
            case PRIORITY_REAR_TALK:
                return "REARTALK";
            case PRIORITY_NATURE_SOUND:
                return "NATURE_SOUND";

            case PRIORITY_NAVI:
                return "PRIORITY_NAVI";
            case PRIORITY_SPECIALKEY:
                return "PRIORITY_SPECIALKEY";
            case PRIORITY_VR:
                return "PRIORITY_VR";

            case PRIORITY_AA_GSA:
                return "AA_GSA";
            case PRIORITY_ALMOSTKEY:
                return "PRIORITY_ALMOSTKEY";
            case PRIORITY_RADIO:
                return "PRIORITY_RADIO";

            // Any value without a constant, including zero or a negative, falls here and keeps its
            // number, so 64 gives "UNKNOWN(64)".
            default:
                return "UNKNOWN(" + priority + ")";
        }
    }
}
