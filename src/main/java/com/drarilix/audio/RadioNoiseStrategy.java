package com.drarilix.audio;

import com.drarilix.audio.hal.AudioHalWrapper;

import drarilix.audio.OemAudioSettings;

/**
 * This class represents the strategy for the Radio Noise Control feature.
 * It sets the default value for the Radio Noise Control mode and applies the setting to the audio
 * HAL.
 */
class RadioNoiseStrategy extends OemAudioSettingStrategy {
    RadioNoiseStrategy() {
        // Set the default value for the Radio Noise Control mode to BALANCED_SOUND.
        defaultValue = OemAudioSettings.RadioNoiseControlMode.BALANCED_SOUND;
    }

    /**
     * Applies the Radio Noise Control setting to the audio HAL.
     *
     * @param audioHal The audio HAL wrapper.
     * @param setting  The setting to apply.
     * @param value    The value to set for the setting.
     */
    @Override
    public void applySettingHal(AudioHalWrapper audioHal, OemAudioSettings setting, Object value) {
        // Throws ClassCastException for other types. The setters run isValidValueType before they
        // reach this point.
        OemAudioSettings.RadioNoiseControlMode enumValue =
                (OemAudioSettings.RadioNoiseControlMode) value;
        // The HAL receives the setting's name together with the enum constant's own value.
        audioHal.setSoundSetting(setting.name(), enumValue.getValue());
    }
}
