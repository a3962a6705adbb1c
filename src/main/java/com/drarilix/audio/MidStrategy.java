package com.drarilix.audio;

import com.drarilix.audio.hal.AudioHalWrapper;

import drarilix.audio.OemAudioSettings;

/**
 * Strategy class for sound settings mid.
 * Inherits from OemAudioSettingStrategy.
 */
class MidStrategy extends OemAudioSettingStrategy {
    {
        // Default level 10. Value must be an Integer, or the cast throws ClassCastException.
        defaultValue = 10;
    }

    @Override
    public void applySettingHal(AudioHalWrapper hal, OemAudioSettings setting, Object value) {
        hal.setSoundSetting(setting.name(), (Integer)value);
    }
}
