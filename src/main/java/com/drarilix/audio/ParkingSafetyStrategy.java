package com.drarilix.audio;

import drarilix.audio.OemAudioSettings;

/**
 * This class represents the strategy for the Parking Safety feature.
 * It sets the default value for the Parking Safety setting.
 */
class ParkingSafetyStrategy extends OemAudioSettingStrategy {
    /**
     * OFF is used whenever the user has no stored value. No HAL apply is overridden, so changing
     * this setting does not reach the HAL.
     */
    ParkingSafetyStrategy() {
        // Set the default value for the Parking Safety setting to OFF.
        // This means the feature is disabled by default.
        defaultValue = OemAudioSettings.Switch.OFF;
    }
}
