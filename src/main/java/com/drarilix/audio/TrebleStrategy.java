/*
 * Strategy for treble: it defaults to 10 and passes the value to the HAL as an int.
 */
package com.drarilix.audio;

import com.drarilix.audio.hal.AudioHalWrapper;

import drarilix.audio.OemAudioSettings;

class TrebleStrategy extends OemAudioSettingStrategy {

    TrebleStrategy() {
        this.defaultValue = 10;
    }

    @Override
    public void applySettingHal(AudioHalWrapper hal, OemAudioSettings setting, Object value) {
        // The value is unboxed from Integer, so any other type or null throws.
        hal.setSoundSetting(setting.name(), (int) value);
    }

}
