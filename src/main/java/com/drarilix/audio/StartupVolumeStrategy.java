/*
 * This setting defaults to Switch.OFF and otherwise keeps the base strategy behaviour.
 */
package com.drarilix.audio;

import drarilix.audio.OemAudioSettings;

class StartupVolumeStrategy extends OemAudioSettingStrategy {

    StartupVolumeStrategy() {
        this.defaultValue = OemAudioSettings.Switch.OFF;
    }
}
