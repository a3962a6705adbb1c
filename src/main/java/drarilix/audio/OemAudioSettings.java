/*
 * Lists the head unit's sound settings, each tagged with the Java type of its value: Integer for
 * levels, the nested Switch for on/off, and single-constant enums for SDVC and radio noise
 * control, each of which maps to an int code.
 */
package drarilix.audio;

/**
 * The head unit's sound settings and the type of each one's value.
 */
public enum OemAudioSettings {
    FADER(Integer.class),
    BALANCE(Integer.class),
    BASS(Integer.class),
    MID(Integer.class),
    TREBLE(Integer.class),
    SDVC(SdvcMode.class),
    RADIO_NOISE_CONTROL(RadioNoiseControlMode.class),
    STARTUP_VOLUME(Switch.class),
    PARKING_SAFETY(Switch.class),
    DRIVING_SAFETY_CONTROL(Switch.class),
    NAVI_PRIORITY_MODE(Switch.class),
    NAVI_ON_CALL(Switch.class),
    BEEP_ACTIVE(Switch.class);

    /**
     * Integer settings are levels from 0 to 20, with 10 at the centre.
     */
    private static final int MIN_LEVEL = 0;
    private static final int MAX_LEVEL = 20;

    private final Class<?> mValueType;

    OemAudioSettings(Class<?> valueType) {
        mValueType = valueType;
    }

    public Class<?> getValueType() {
        return mValueType;
    }

    /**
     * Applies the same 0 to 20 check to every constant and does not consult mValueType; for
     * example, 21 fails and 20 passes whatever the setting.
     */
    public boolean isValid(int value) {
        return value >= MIN_LEVEL && value <= MAX_LEVEL;
    }

    public enum Switch {
        /**
         * Each constant holds the boolean it stands for, which getValue returns.
         */
        ON(true),
        OFF(false);

        private final boolean mValue;

        Switch(boolean value) {
            mValue = value;
        }

        public boolean getValue() {
            return mValue;
        }
    }

    public enum SdvcMode {
        OFF(0);

        /**
         * Holds the int code for each mode; OFF here is 0, as is BALANCED_SOUND in
         * RadioNoiseControlMode.
         */
        private final int mValue;

        SdvcMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum RadioNoiseControlMode {
        BALANCED_SOUND(0);

        private final int mValue;

        RadioNoiseControlMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
