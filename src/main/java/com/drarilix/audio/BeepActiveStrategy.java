/*
 * Beep setting whose default is Switch ON.
 */
package com.drarilix.audio;

import drarilix.audio.OemAudioSettings;

class BeepActiveStrategy extends OemAudioSettingStrategy {
    {
        defaultValue = OemAudioSettings.Switch.ON;
    }
}
