/*
 * Holds the numeric codes of the power messages: a CID byte and an MID byte, then a log name and
 * an int function id for each message. For each payload field there is also a group of int codes.
 * Each group keeps a private HashMap from code to label, which a static block fills once when the
 * class initializes. Its static toString looks a code up in that map and falls back to an "Unknown
 * ..." string carrying the hex value. Nothing here builds or parses a message; the class only
 * provides ids, codes and readable labels.
 */
package com.drarilix.power.protocol;

import java.util.HashMap;

public class PowerHalProtocol {

    /**
     * (byte)0x8B narrows to -117 because Java bytes are signed, so compare it only with another
     * byte, or mask a received value with 0xFF and compare that with 0x8B.
     */
    public static final byte CID_POWER                          = (byte)0x8B;

    /**
     * 0x04 is the high byte of each request id in this class, 0x0401 through 0x0406.
     */
    public static final byte MID_POWER                          = (byte)0x04;

    //[ Power State Notification Request (PWR_STATE_C_REQ)
    public static class Power_State_C_Req {

        public static final String name = "PWR_STATE_C_REQ";
        /**
         * The matching notification Power_State_M uses 0x8401: the same low byte 0x01, with the
         * top bit of the high byte set.
         */
        public static final int functionId = 0x0401;
    }
    //] Power State Notification Request (PWR_STATE_C_REQ)


    //[ Power State Notification (PWR_STATE_M)
    public static class Power_State_M {

        public static final String name = "PWR_STATE_M";
        /**
         * Each notification id here (0x8401, 0x8406, 0x8407) has bit 0x8000 set, and each request
         * id (0x0401 to 0x0406) has it clear, so (functionId & 0x8000) != 0 tells the two kinds
         * apart within this class.
         */
        public static final int functionId = 0x8401;
    }
    //] Power State Notification (PWR_STATE_M)


    //[ Apply AV Power Control Request (PWR_AV_C)
    public static class Power_AV_C {
        public static final String name = "PWR_AV_C";
        public static final int functionId = 0x0402;
    }
    //] Apply AV Power Control Request (PWR_AV_C)


    //[ Apply Shut Down Request (Power_System_Off_Complete_C)
    public static class Power_System_Off_Complete_C {
        public static final String name = "Power_System_Off_Complete_C";
        public static final int functionId = 0x0403;
    }
    //] Apply Shut Down Request (Power_System_Off_Complete_C)


    //[ Apply MCU Power State Keep Request (PWR_MICOM_STATE_KEEP_C)
    public static class Power_Micom_State_Keep_C {

        public static final String name = "PWR_MICOM_STATE_KEEP_C";
        public static final int functionId = 0x0404;
    }
    //] Apply MCU Power State Keep Request (PWR_MICOM_STATE_KEEP_C)


    //[ Apply ADM Setting ON/OFF Request (Power_ADM_Setting_On_Off_C)
    public static class Power_ADM_Setting_On_Off_C {

        public static final String name = "Power_ADM_Setting_On_Off_C";
        public static final int functionId = 0x0405;
    }
    //] Apply ADM Setting ON/OFF Request (Power_ADM_Setting_On_Off_C)


    //[ Battery Power Measure Request (Power_Batt_9V_Status_C_Req)
    public static class Power_Batt_9V_Status_C_Req {

        public static final String name = "Power_Batt_9V_Status_C_Req";
        /**
         * Pairs with Power_Batt_9V_Status_M (0x8406) through the shared low byte 0x06.
         */
        public static final int functionId = 0x0406;
    }
    //] Battery Power Measure Request (Power_Batt_9V_Status_C_Req)


    //[ Battery Power Measure (Power_Batt_9V_Status_M)
    public static class Power_Batt_9V_Status_M {

        public static final String name = "Power_Batt_9V_Status_M";
        public static final int functionId = 0x8406;
    }
    //] Battery Power Measure (Power_Batt_9V_Status_M)


    //[ Reset Ready Notification (Power_Ready_To_Reset_M)
    public static class Power_Ready_To_Reset_M {

        public static final String name = "Power_Ready_To_Reset_M";
        /**
         * No request id in this class has the low byte 0x07, so this notification has no 0x04xx
         * partner here.
         */
        public static final int functionId = 0x8407;
    }
    //] Reset Ready Notification (Power_Ready_To_Reset_M)



    public static class MCU_PowerState {
        /**
         * The nine codes 0x00 to 0x08 have no gaps; any other int gets the fallback text in
         * toString.
         */
        public static final int NORMAL                      = 0x00;
        public static final int WELCOME                     = 0x01;
        public static final int ADM                         = 0x02;
        public static final int WAIT_DOOR_OPEN              = 0x03;
        public static final int GOODBYE                     = 0x04;
        public static final int LOGIC_OFF                   = 0x05;
        public static final int RMT_ENG                     = 0x06;
        public static final int PRE_SYSTEM_OFF              = 0x07;
        public static final int SYSTEM_OFF                  = 0x08;


        public static String toString(int data) {
            // sMap.get autoboxes data to an Integer key, and a code with no entry returns null,
            // which the next line turns into the fallback. For example, toString(5) returns
            // "LOGIC_OFF(0x5)" and toString(9) returns "Unknown MCU Power Status Data : 0x9".
            // toString(-1) ends in "0xffffffff", because Integer.toHexString prints the unsigned
            // two's-complement form.
            String strData = sMap.get(data);
            if (strData == null) return "Unknown MCU Power Status Data : 0x" + Integer.toHexString(data);
            return strData;
        }

        /**
         * Only the static block below writes to this map. That block follows the declaration, so
         * the map already exists when the puts run. Both run once at class initialization, which
         * the first call to toString triggers.
         */
        private static HashMap<Integer, String> sMap = new HashMap<Integer, String>();
        static {
            // Labels carry the hex value as Integer.toHexString prints it, with no zero padding,
            // so NORMAL is labeled "NORMAL(0x0)".
            sMap.put(NORMAL,             "NORMAL(0x" + Integer.toHexString(NORMAL) + ")");
            sMap.put(WELCOME,            "WELCOME(0x" + Integer.toHexString(WELCOME) + ")");
            sMap.put(ADM,                "ADM(0x" + Integer.toHexString(ADM) + ")");
            sMap.put(WAIT_DOOR_OPEN,     "WAIT_DOOR_OPEN(0x" + Integer.toHexString(WAIT_DOOR_OPEN) + ")");
            sMap.put(GOODBYE,            "GOODBYE(0x" + Integer.toHexString(GOODBYE) + ")");
            sMap.put(LOGIC_OFF,          "LOGIC_OFF(0x" + Integer.toHexString(LOGIC_OFF) + ")");
            sMap.put(RMT_ENG,            "RMT_ENG(0x" + Integer.toHexString(RMT_ENG) + ")");
            sMap.put(PRE_SYSTEM_OFF,     "PRE_SYSTEM_OFF(0x" + Integer.toHexString(PRE_SYSTEM_OFF) + ")");
            sMap.put(SYSTEM_OFF,         "SYSTEM_OFF(0x" + Integer.toHexString(SYSTEM_OFF) + ")");
        }
    }

    /**
     * The 26 reason codes, 0x00 to 0x19, have no gaps.
     */
    public static class PwrStateChangeReason {
        public static final int REASON_NONE                       = 0x00; //0
        public static final int REASON_ACC_ON                     = 0x01; //1
        public static final int REASON_WAKEUP_EAVB                = 0x02; //2
        public static final int REASON_WAKEUP_WLIGHT              = 0x03; //3
        public static final int REASON_WAKEUP_DOORUNLOCK          = 0x04; //4
        public static final int REASON_WAKEUP_DOOROPEN            = 0x05; //5
        public static final int REASON_WAKEUP_RTC                 = 0x06; //6
        public static final int REASON_WAKEUP_DOORUNLOCK_WIRE     = 0x07; //7
        public static final int REASON_LOW_VOLTAGE                = 0x08; //8
        public static final int REASON_DOOR_OPEN                  = 0x09; //9
        public static final int REASON_RSPA_OFF                   = 0x0A; //10
        public static final int REASON_AV_POWER_OFF               = 0x0B; //11
        public static final int REASON_ACC_OFF                    = 0x0C; //12
        public static final int REASON_ANI_FINISH                 = 0x0D; //13
        public static final int REASON_REVERSE                    = 0x0E; //14
        public static final int REASON_3MIN_TIMEOUT               = 0x0F; //15
        public static final int REASON_GOODBYE_REQUEST            = 0x10; //16
        public static final int REASON_GOODBYE_NO_REQUEST_IN_TIME = 0x11; //17
        public static final int REASON_10SEC_TIMEOUT              = 0x12; //18
        public static final int REASON_WELCOME_REQUEST            = 0x13; //19
        public static final int REASON_RMT_ENG_START              = 0x14; //20
        public static final int REASON_RMT_ENG_STOP               = 0x15; //21
        public static final int REASON_PRE_SYS_OFF_COMPLETE       = 0x16; //22
        public static final int REASON_SYS_OFF_COMPLETE           = 0x17; //23
        public static final int REASON_90SEC_TIMEOUT              = 0x18; //24
        public static final int REASON_SHUTDOWN                   = 0x19; //25

        /**
         * Uses the same lookup and fallback as MCU_PowerState.toString. For example,
         * toString(0x1A) returns "Unknown PwrStateChangeReason : 0x1a".
         */
        public static String toString(int data) {
            String strData = sMap.get(data);
            if (strData == null) return "Unknown PwrStateChangeReason : 0x" + Integer.toHexString(data);
            return strData;
        }

        /**
         * Each nested class has its own map, and the keys overlap between classes: 0x01 is
         * REASON_ACC_ON here but WELCOME in MCU_PowerState. The caller must therefore call the
         * toString that belongs to the field being printed.
         */
        private static HashMap<Integer, String> sMap = new HashMap<Integer, String>();
        static {
            sMap.put(REASON_NONE,                       "REASON_NONE(0x" + Integer.toHexString(REASON_NONE) + ")");
            sMap.put(REASON_ACC_ON,                     "REASON_ACC_ON(0x" + Integer.toHexString(REASON_ACC_ON) + ")");
            sMap.put(REASON_WAKEUP_EAVB,                "REASON_WAKEUP_EAVB(0x" + Integer.toHexString(REASON_WAKEUP_EAVB) + ")");
            sMap.put(REASON_WAKEUP_WLIGHT,              "REASON_WAKEUP_WLIGHT(0x" + Integer.toHexString(REASON_WAKEUP_WLIGHT) + ")");
            sMap.put(REASON_WAKEUP_DOORUNLOCK,          "REASON_WAKEUP_DOORUNLOCK(0x" + Integer.toHexString(REASON_WAKEUP_DOORUNLOCK) + ")");
            sMap.put(REASON_WAKEUP_DOOROPEN,            "REASON_WAKEUP_DOOROPEN(0x" + Integer.toHexString(REASON_WAKEUP_DOOROPEN) + ")");
            sMap.put(REASON_WAKEUP_RTC,                 "REASON_WAKEUP_RTC(0x" + Integer.toHexString(REASON_WAKEUP_RTC) + ")");
            sMap.put(REASON_WAKEUP_DOORUNLOCK_WIRE,     "REASON_WAKEUP_DOORUNLOCK_WIRE(0x" + Integer.toHexString(REASON_WAKEUP_DOORUNLOCK_WIRE) + ")");
            sMap.put(REASON_LOW_VOLTAGE,                "REASON_LOW_VOLTAGE(0x" + Integer.toHexString(REASON_LOW_VOLTAGE) + ")");
            sMap.put(REASON_DOOR_OPEN,                  "REASON_DOOR_OPEN(0x" + Integer.toHexString(REASON_DOOR_OPEN) + ")");
            // Hex digits come out lower-case and unpadded: REASON_RSPA_OFF (0x0A) is labeled
            // "REASON_RSPA_OFF(0xa)".
            sMap.put(REASON_RSPA_OFF,                   "REASON_RSPA_OFF(0x" + Integer.toHexString(REASON_RSPA_OFF) + ")");
            sMap.put(REASON_AV_POWER_OFF,               "REASON_AV_POWER_OFF(0x" + Integer.toHexString(REASON_AV_POWER_OFF) + ")");
            sMap.put(REASON_ACC_OFF,                    "REASON_ACC_OFF(0x" + Integer.toHexString(REASON_ACC_OFF) + ")");
            sMap.put(REASON_ANI_FINISH,                 "REASON_ANI_FINISH(0x" + Integer.toHexString(REASON_ANI_FINISH) + ")");
            sMap.put(REASON_REVERSE,                    "REASON_REVERSE(0x" + Integer.toHexString(REASON_REVERSE) + ")");
            sMap.put(REASON_3MIN_TIMEOUT,               "REASON_3MIN_TIMEOUT(0x" + Integer.toHexString(REASON_3MIN_TIMEOUT) + ")");
            sMap.put(REASON_GOODBYE_REQUEST,            "REASON_GOODBYE_REQUEST(0x" + Integer.toHexString(REASON_GOODBYE_REQUEST) + ")");
            sMap.put(REASON_GOODBYE_NO_REQUEST_IN_TIME, "REASON_GOODBYE_NO_REQUEST_IN_TIME(0x" + Integer.toHexString(REASON_GOODBYE_NO_REQUEST_IN_TIME) + ")");
            sMap.put(REASON_10SEC_TIMEOUT,              "REASON_10SEC_TIMEOUT(0x" + Integer.toHexString(REASON_10SEC_TIMEOUT) + ")");
            sMap.put(REASON_WELCOME_REQUEST,            "REASON_WELCOME_REQUEST(0x" + Integer.toHexString(REASON_WELCOME_REQUEST) + ")");
            sMap.put(REASON_RMT_ENG_START,              "REASON_RMT_ENG_START(0x" + Integer.toHexString(REASON_RMT_ENG_START) + ")");
            sMap.put(REASON_RMT_ENG_STOP,               "REASON_RMT_ENG_STOP(0x" + Integer.toHexString(REASON_RMT_ENG_STOP) + ")");
            sMap.put(REASON_PRE_SYS_OFF_COMPLETE,       "REASON_PRE_SYS_OFF_COMPLETE(0x" + Integer.toHexString(REASON_PRE_SYS_OFF_COMPLETE) + ")");
            sMap.put(REASON_SYS_OFF_COMPLETE,           "REASON_SYS_OFF_COMPLETE(0x" + Integer.toHexString(REASON_SYS_OFF_COMPLETE) + ")");
            sMap.put(REASON_90SEC_TIMEOUT,              "REASON_90SEC_TIMEOUT(0x" + Integer.toHexString(REASON_90SEC_TIMEOUT) + ")");
            // The highest code, 0x19, is labeled "REASON_SHUTDOWN(0x19)", so labels keep two
            // digits only once the value passes 0x0F.
            sMap.put(REASON_SHUTDOWN,                   "REASON_SHUTDOWN(0x" + Integer.toHexString(REASON_SHUTDOWN) + ")");
        }
    }

    //[ AV Power Control Request (PWR_AV_C)
    public static class AVPowerState {
        /**
         * Three codes, 0x00 to 0x02.
         */
        public static final int POWEROFF            = 0x00;
        public static final int AVOFF               = 0x01;
        public static final int AVON                = 0x02;

        /**
         * For example, toString(3) returns "Unknown AV Power Status Data : 0x3".
         */
        public static String toString(int data) {
            String strData = sMap.get(data);
            if (strData == null) return "Unknown AV Power Status Data : 0x" + Integer.toHexString(data);
            return strData;
        }

        private static HashMap<Integer, String> sMap = new HashMap<Integer, String>();
        static {
            sMap.put(POWEROFF,          "POWEROFF(0x" + Integer.toHexString(POWEROFF) + ")");
            sMap.put(AVOFF,             "AVOFF(0x" + Integer.toHexString(AVOFF) + ")");
            sMap.put(AVON,              "AVON(0x" + Integer.toHexString(AVON) + ")");
        }
    }
    //] AV Power Control Request (PWR_AV_C)



    //[ Apply Shut Down Request (Power_System_Off_Complete_C)
    public static class PwrStateCompleteReport {
        /**
         * Codes start at 0x01 and 0x00 has no label, so toString(0) returns "Unknown
         * PwrStateCompleteReport Data : 0x0".
         */
        public static final int PRESYSTEMOFF        = 0x01;
        public static final int SYSTEMOFF           = 0x02;

        public static String toString(int data) {
            String strData = sMap.get(data);
            if (strData == null) return "Unknown PwrStateCompleteReport Data : 0x" + Integer.toHexString(data);
            return strData;
        }

        private static HashMap<Integer, String> sMap = new HashMap<Integer, String>();
        static {

            // The order of the puts does not matter, because HashMap lookup uses only the key.
            sMap.put(SYSTEMOFF,         "SYSTEMOFF(0x" + Integer.toHexString(SYSTEMOFF) + ")");
            sMap.put(PRESYSTEMOFF,      "PRESYSTEMOFF(0x" + Integer.toHexString(PRESYSTEMOFF) + ")");
        }
    }
    //] Apply Shut Down Request (Power_System_Off_Complete_C)


    //[ Apply MCU Power State Keep Request (PWR_MICOM_STATE_KEEP_C)
    public static class PwrStateKeepReason {
        /**
         * The five reasons run from 0x01 to 0x05; 0x00 is not among them and prints as unknown.
         */
        public static final int ACN_911_MODE                = 0x01;
        public static final int THEFT_TRACKING_MODE         = 0x02;
        public static final int RESERVATION_DOWNLOAD_MODE   = 0x03;
        public static final int SOS_RSA_MODE                = 0x04;
        public static final int CCS_SERVICE_MODE            = 0x05;


        public static String toString(int data) {
            String strData = sMap.get(data);
            if (strData == null) return "Unknown PwrStateKeepReason Data : 0x" + Integer.toHexString(data);
            return strData;
        }

        private static HashMap<Integer, String> sMap = new HashMap<Integer, String>();
        static {

            // The labels copy the constant names exactly, so renaming a constant without changing
            // its string here leaves the old name in the label.
            sMap.put(ACN_911_MODE,              "ACN_911_MODE(0x" + Integer.toHexString(ACN_911_MODE) + ")");
            sMap.put(THEFT_TRACKING_MODE,       "THEFT_TRACKING_MODE(0x" + Integer.toHexString(THEFT_TRACKING_MODE) + ")");
            sMap.put(RESERVATION_DOWNLOAD_MODE, "RESERVATION_DOWNLOAD_MODE(0x" + Integer.toHexString(RESERVATION_DOWNLOAD_MODE) + ")");
            sMap.put(SOS_RSA_MODE,              "SOS_RSA_MODE(0x" + Integer.toHexString(SOS_RSA_MODE) + ")");
            sMap.put(CCS_SERVICE_MODE,          "CCS_SERVICE_MODE(0x" + Integer.toHexString(CCS_SERVICE_MODE) + ")");

        }
    }

    public static class PwrStateKeepAction {
        /**
         * Sits in the same section as PwrStateKeepReason; any value other than 0x00 or 0x01, for
         * example 2, gets the unknown text.
         */
        public static final int KEEP_STOP                   = 0x00;
        public static final int KEEP_START                  = 0x01;

        public static String toString(int data) {
            String strData = sMap.get(data);
            if (strData == null) return "Unknown PwrStateKeepAction Data : 0x" + Integer.toHexString(data);
            return strData;
        }

        private static HashMap<Integer, String> sMap = new HashMap<Integer, String>();
        static {

            sMap.put(KEEP_STOP,                 "KEEP_STOP(0x" + Integer.toHexString(KEEP_STOP) + ")");
            sMap.put(KEEP_START,                "KEEP_START(0x" + Integer.toHexString(KEEP_START) + ")");

        }
    }
    //] Apply MCU Power State Keep Request (PWR_MICOM_STATE_KEEP_C)



    //[ Apply ADM Setting ON/OFF Request (Power_ADM_Setting_On_Off_C)
    public static class ADMSetupState {
        /**
         * Two states, 0x00 and 0x01, looked up the same way as in the other groups.
         */
        public static final int OFF                         = 0x00;
        public static final int ON                          = 0x01;

        public static String toString(int data) {
            String strData = sMap.get(data);
            if (strData == null) return "Unknown ADMSetupState Data : 0x" + Integer.toHexString(data);
            return strData;
        }

        private static HashMap<Integer, String> sMap = new HashMap<Integer, String>();
        static {

            sMap.put(OFF,                 "OFF(0x" + Integer.toHexString(OFF) + ")");
            sMap.put(ON,                "ON(0x" + Integer.toHexString(ON) + ")");

        }
    }
    //] Apply ADM Setting ON/OFF Request (Power_ADM_Setting_On_Off_C)



    //[ Battery Power Measure (Power_Batt_9V_Status_M)
    public static class Batt9VStatus {
        /**
         * Only two levels, 0x00 and 0x01. The labels in sMap copy these names as spelled, so any
         * change to a name must also be made in its label.
         */
        public static final int BATTERY_VOLATAGE_LOW      = 0x00;
        public static final int BATTERY_VOLATAGE_HIGH     = 0x01;

        public static String toString(int data) {
            String strData = sMap.get(data);
            if (strData == null) return "Unknown Batt9VStatus Data : 0x" + Integer.toHexString(data);
            return strData;
        }

        private static HashMap<Integer, String> sMap = new HashMap<Integer, String>();
        static {

            // Example: toString(1) returns "BATTERY_VOLATAGE_HIGH(0x1)", and toString(2) returns
            // "Unknown Batt9VStatus Data : 0x2".
            sMap.put(BATTERY_VOLATAGE_LOW,          "BATTERY_VOLATAGE_LOW(0x" + Integer.toHexString(BATTERY_VOLATAGE_LOW) + ")");
            sMap.put(BATTERY_VOLATAGE_HIGH,         "BATTERY_VOLATAGE_HIGH(0x" + Integer.toHexString(BATTERY_VOLATAGE_HIGH) + ")");

        }
    }
    //] Battery Power Measure (Power_Batt_9V_Status_M)

}
