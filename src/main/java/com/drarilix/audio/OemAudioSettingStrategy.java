package com.drarilix.audio;

import com.drarilix.audio.hal.AudioHalWrapper;

import drarilix.audio.OemAudioSettings;

/**
 * The base strategy does not touch the HAL and reports itself available. Subclasses should set
 * defaultValue in their constructor, because SettingEntry reads it when it is built.
 */
public class OemAudioSettingStrategy {

    /**
     * The tag used for logging in subclasses.
     */
    public static final String TAG = OemAudioSettingStrategy.class.getSimpleName();
    /**
     * Null unless a subclass assigns it. It serves as the initial value and as the reload
     * fallback.
     */
    protected Object defaultValue;

    /**
     * Initializes the strategy.
     * This method can be overridden by subclasses to perform any necessary setup or
     * initialization logic.
     */
    public void init() {
    }

    /**
     * Applies the given setting to the HAL.
     * This method can be overridden by subclasses to implement specific logic for applying
     * settings to the HAL.
     *
     * @param audioHal The AudioHalWrapper instance.
     * @param setting The OemAudioSettings enum representing the setting to apply.
     * @param value The value to set for the setting.
     */
    public void applySettingHal(AudioHalWrapper audioHal, OemAudioSettings setting, Object value) {
    }

    /**
     * Gets the default value for this strategy.
     *
     * @return The default value.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Checks if the strategy is available.
     * This method can be overridden by subclasses to specify the availability of the strategy.
     *
     * @return True if the strategy is available, false otherwise.
     */
    public boolean isAvailable() {
        return true;
    }
}
