/*
 * Navigation-priority switch, OFF by default, sent to the HAL as 1 when on and 2 when off.
 */
package com.drarilix.audio;

import com.drarilix.audio.hal.AudioHalWrapper;

import drarilix.audio.OemAudioSettings;

/**
 * Strategy class for configuring navigation priority switch.
 * Inherits from OemAudioSettingStrategy.
 */
class NaviPriorityStrategy extends OemAudioSettingStrategy {
    {
        defaultValue = OemAudioSettings.Switch.OFF;
    }

    @Override
    public void applySettingHal(AudioHalWrapper hal, OemAudioSettings setting, Object value) {
        // value must be an OemAudioSettings.Switch; any other type fails the cast with
        // ClassCastException, and null fails at getValue.
        boolean on = ((OemAudioSettings.Switch)value).getValue();
        if(on)
            hal.setSoundSetting(setting.name(), 1);
        else
            hal.setSoundSetting(setting.name(), 2);
    }
}
