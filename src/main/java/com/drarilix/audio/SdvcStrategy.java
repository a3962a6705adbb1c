/*
 * Strategy for the SDVC sound setting: it defaults to OFF and sends the mode's numeric value to
 * the HAL under the setting's name.
 */
package com.drarilix.audio;

import com.drarilix.audio.hal.AudioHalWrapper;

import drarilix.audio.OemAudioSettings;

class SdvcStrategy extends OemAudioSettingStrategy {

    SdvcStrategy() {
        this.defaultValue = OemAudioSettings.SdvcMode.OFF;
    }

    @Override
    public void applySettingHal(AudioHalWrapper hal, OemAudioSettings setting, Object value) {
        // Any value that is not an SdvcMode throws ClassCastException here.
        OemAudioSettings.SdvcMode val = (OemAudioSettings.SdvcMode) value;
        hal.setSoundSetting(setting.name(), val.getValue());
    }
    
}
