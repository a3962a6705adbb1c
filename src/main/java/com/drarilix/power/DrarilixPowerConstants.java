/*
 * Groups the power module's integer and string codes into nested holders. These cover power-state
 * and display-state codes, power-policy group and ID strings, and small enumerations for STR,
 * display type, ACC, door, RMT, welcome/goodbye handshakes, CpmsState and RTC setup. The two state
 * holders each carry a stateToString that renders a code as its name plus the number. Every field
 * is a compile-time constant, so Java inlines the value into any class that reads it, and a
 * changed value only takes effect in callers that are recompiled.
 */
package com.drarilix.power;

public class DrarilixPowerConstants {
    /**
     * Three model codes 0..2; nothing in this class maps them back to names.
     */
    public static final int MODEL_MAOS = 0;
    public static final int MODEL_PBV = 1;
    public static final int MODEL_SOIP = 2;

    /**
     * Fields declared in an interface are implicitly public static final, so these codes work the
     * same as the class-based holders below. The nine states run contiguously from 0 to 8.
     */
    public interface OemPowerState {
        int STATE_NORMAL = 0;
        int STATE_WELCOME = 1;
        int STATE_ADM = 2;
        int STATE_WAIT_DOOR_OPEN = 3;
        int STATE_GOODBYE = 4;
        int STATE_LOGIC_OFF = 5;
        int STATE_RMT_ENG = 6;
        int STATE_PRE_SYSTEM_OFF = 7;
        int STATE_SYSTEM_OFF = 8;

        /**
         * Returns the constant's name with its number in parentheses, e.g. 3 gives
         * "STATE_WAIT_DOOR_OPEN(3)". Any code outside 0..8, such as 9 or -1, gives "unknown", so a
         * newly added state needs its own case here or it logs as unknown. As a static interface
         * method it is called as OemPowerState.stateToString and is implicitly public.
         */
        static String stateToString(int value){
            switch(value){
                case STATE_NORMAL : return "STATE_NORMAL(0)";
                case STATE_WELCOME : return "STATE_WELCOME(1)";
                case STATE_ADM : return "STATE_ADM(2)";
                case STATE_WAIT_DOOR_OPEN : return "STATE_WAIT_DOOR_OPEN(3)";
                case STATE_GOODBYE : return "STATE_GOODBYE(4)";
                case STATE_LOGIC_OFF : return "STATE_LOGIC_OFF(5)";
                case STATE_RMT_ENG : return "STATE_RMT_ENG(6)";
                case STATE_PRE_SYSTEM_OFF : return "STATE_PRE_SYSTEM_OFF(7)";
                case STATE_SYSTEM_OFF : return "STATE_SYSTEM_OFF(8)";
                default: return "unknown";
            }
        }
    }

    /**
     * Group names and policy IDs are separate sets of distinct strings in one holder. The Java
     * names and the string values do not always match in spelling or case, so search by value when
     * tracing a policy.
     */
    public interface OemPowerPolicy{
        String POWER_POLICY_GROUP_AV_ON = "vendor_power_policy_group_avon";
        String POWER_POLICY_GROUP_AV_OFF = "vendor_power_policy_group_avoff";
        String POWER_POLICY_GROUP_POWER_OFF = "vendor_power_policy_group_poweroff";
        String POWER_POLICY_GROUP_POWER_OFF_SCREENSAVER = "vendor_power_policy_group_poweroff_screensaver";
        String POWER_POLICY_GROUP_Default = "basic_policy_group";

        String POWER_POLICY_ID_OEM_AV_ON = "policy_id_oemAvOn";
        String POWER_POLICY_ID_OEM_AV_OFF = "policy_id_oemAvOff";

        String POWER_POLICY_ID_OEM_POWER_OFF = "policy_id_oemPowerOff";
        String POWER_POLICY_ID_OEM_POWER_OFF_SCREENSAVER = "policy_id_oemPowerOff_ScreenSaver";

        String POWER_POLICY_ID_OEM_DISPLAY_ON = "policy_id_oemDisplayOn";
        String POWER_POLICY_ID_OEM_DISPLAY_OFF = "policy_id_oemDisplayOff";

        String POWER_POLICY_ID_NONE = "policy_id_none";

        String POWER_POLICY_ID_OEM_RMT_MODE = "policy_id_oem_rmt_mode";
        String POWER_POLICY_ID_OEM_WELCOME_MODE = "policy_id_oem_welcome_mode";
        String POWER_POLICY_ID_OEM_GOODBYE_MODE = "policy_id_oem_goodbye_mode";
        String POWER_POLICY_ID_OEM_ADM_AVON_MODE = "policy_id_oem_adm_av_on_mode";
        String POWER_POLICY_ID_OEM_ADM_AVOFF_MODE = "policy_id_oem_adm_av_off_mode";
        String POWER_POLICY_ID_OEM_ADM_POWEROFF_MODE = "policy_id_oem_adm_power_off_mode";
        String POWER_POLICY_ID_OEM_ADM_POWEROFF_SCREENSAVER_MODE = "policy_id_oem_adm_power_off_screensaver_mode";
        String POWER_POLICY_ID_OEM_ADM_BATTERY_VOLTAGE_LOW_MODE = "policy_id_oem_adm_battery_voltage_low_mode";

        String POWER_POLICY_ID_OEM_WAITDOOROPEN_MODE = "policy_id_oem_waitdooropen_mode";
        String POWER_POLICY_ID_OEM_WAITDOOROPEN_POPUP_MODE = "policy_id_oem_waitdooropen_popup_mode";
        String POWER_POLICY_ID_OEM_WAITDOOROPEN_BATTERY_VOLTAGE_LOW_MODE = "policy_id_oem_waitdooropen_battery_voltage_low_mode";
        String POWER_POLICY_ID_OEM_LOGIC_OFF_MODE = "policy_id_oem_logic_off_mode";

        /**
         * The ON family repeats the ADM family's av-on, av-off, power-off and screensaver variants
         * with its own distinct strings.
         */
        String POWER_POLICY_ID_OEM_ON_AVON_MODE = "policy_id_oem_on_av_on_mode";
        String POWER_POLICY_ID_OEM_ON_AVOFF_MODE = "policy_id_oem_on_av_off_mode";
        String POWER_POLICY_ID_OEM_ON_POWEROFF_MODE = "policy_id_oem_on_power_off_mode";
        String POWER_POLICY_ID_OEM_ON_POWEROFF_SCREENSAVER_MODE = "policy_id_oem_on_power_off_screensaver_mode";

        /**
         * Generic IDs without the oem prefix come in on/off pairs for battery voltage, display,
         * media and audio.
         */
        String POWER_POLICY_ID_BATTERY_VOLATAGE_LOW = "policy_id_battery_voltage_low";
        String POWER_POLICY_ID_BATTERY_VOLATAGE_HIGH = "policy_id_battery_voltage_high";
        String POWER_POLICY_ID_DISPLAY_ON = "policy_id_display_on";
        String POWER_POLICY_ID_DISPLAY_OFF = "policy_id_display_off";
        String POWER_POLICY_ID_MEDIA_ON = "policy_id_media_on";
        String POWER_POLICY_ID_MEDIA_OFF = "policy_id_media_off";
        String POWER_POLICY_ID_AUDIO_ON = "policy_id_audio_on";
        String POWER_POLICY_ID_AUDIO_OFF = "policy_id_audio_off";
    }

    public static class OemSTRProperty {
        public static final int STR_ENTER = 0;
        public static final int STR_RESUME = 1;
    }

    /**
     * ON_STATE is 0, which is also Java's default for an uninitialised int, so a display-state
     * field that is never assigned reads as ON rather than OFF.
     */
    public static class OEMDisplayState{
        public static final int ON_STATE = 0;
        public static final int OFF_STATE = 1;
        public static final int OFF_SCREENSAVER_STATE = 2;

        /**
         * Same scheme as OemPowerState.stateToString: 2 gives "OFF_SCREENSAVER_STATE(2)", and
         * anything outside 0..2 gives "unknown".
         */
        public static String stateToString(int value){
            switch(value){
                case ON_STATE : return "ON_STATE(0)";
                case OFF_STATE : return "OFF_STATE(1)";
                case OFF_SCREENSAVER_STATE : return "OFF_SCREENSAVER_STATE(2)";
                default : return "unknown";
            }
        }
    }

    public static class OEMDisplayType{
        public static final int FRONT = 0;
        public static final int REAR_L = 1;
        public static final int REAR_R = 2;
    }

    public interface AccStatus {
        /**
         * In each of these two-value statuses the zero value is the off, closed or stopped side.
         */
        int ACC_OFF = 0;
        int ACC_ON = 1;
    }

    public interface DoorStatus {
        int DOOR_CLOSE = 0;
        int DOOR_OPEN = 1;
    }

    public interface RMTStatus {
        int RMT_STOP = 0;
        int RMT_START = 1;
    }

    /**
     * Shares DEFAULT 0 and INVALID 3 with WelcomeStartCLUState, and both use 1 and 2 for their
     * welcome and goodbye values. A raw value from one therefore compares equal to the other's
     * constant at the same number.
     */
    public interface  WelcomReadyHUState {
        int DEFAULT = 0;
        int WELCOM_READY = 1;
        int GOODBYE_READY = 2;
        int INVALID = 3;
    }

    public interface WelcomeStartCLUState {
        int DEFAULT = 0;
        int WELCOME_START = 1;
        int GOODBYE_START = 2;
        int INVALID = 3;
    }

    /**
     * Seven codes numbered 0..6 in declaration order.
     */
    public interface CpmsState{
        int WAIT_FOR_VHAL = 0;
        int ON = 1;
        int SHUTDOWN_PREPARE = 2;
        int WAIT_FOR_FINISH = 3;
        int SUSPEND = 4;
        int SIMULATE_SLEEP = 5;
        int SIMULATE_HIBERNATION = 6;
    }

    /**
     * Four codes 0..3, the same range that the shell's set-rtc-setup-state-test help text lists
     * for its argument.
     */
    public static class RTCSetupState{
        public static final int OEM_RTC_ALARM_SETUP_TYPE1 = 0;
        public static final int OEM_RTC_ALARM_SETUP_TYPE2 = 1;
        public static final int OEM_RTC_ALARM_SETUP_TYPE3 = 2;
        public static final int OEM_RTC_ALARM_SETUP_TYPE4 = 3;
    }
}
