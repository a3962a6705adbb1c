/*
 * Balance setting with a default of 10, applied by sending the enum name and its Integer value to
 * the HAL.
 */
package com.drarilix.audio;

import com.drarilix.audio.hal.AudioHalWrapper;

import drarilix.audio.OemAudioSettings;

class BalanceStrategy extends OemAudioSettingStrategy {
    {
        defaultValue = 10;
    }

    @Override
    public void applySettingHal(AudioHalWrapper hal, OemAudioSettings setting, Object value) {
        hal.setSoundSetting(setting.name(), (Integer)value);
    }
}
