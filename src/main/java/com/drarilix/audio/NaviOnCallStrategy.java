package com.drarilix.audio;

import drarilix.audio.OemAudioSettings;

/**
 * NaviOnCallStrategy class represents the strategy for the navigation on call setting.
 */
class NaviOnCallStrategy extends OemAudioSettingStrategy {
    {
        // Navigation on call is off by default.
        defaultValue = OemAudioSettings.Switch.OFF;
    }
}
