/*
 * Plain JUnit tests, with no Robolectric runner, of the audio policy lookups and the setting
 * ranges. Two helpers build attribute objects from raw numbers and return the policy's result. The
 * asserts act as tables of inputs and expected ids, including the fallback for inputs the policy
 * has no entry for.
 */
package com.drarilix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import drarilix.audio.AudioModeAttributes;
import drarilix.audio.MicModeAttributes;
import drarilix.audio.OemAudioSettings;

public class AudioPolicyTest {

    /**
     * Arguments in order: audio mode, source type, phone type, sampling rate and amp type. The amp
     * type is passed to getSourceId beside the attributes, not inside them.
     */
    private static int sourceId(int mode, int source, int phone, int rate, int amp) {
        return AudioModePolicy.getSourceId(new AudioModeAttributes.Builder().setAudioMode(mode)
                .setSourceType(source).setPhoneType(phone).setSamplingRate(rate).build(), amp);
    }

    /**
     * Arguments in order: mic mode, sampling rate, zone, flag and bypass.
     */
    private static int dspMode(int micMode, int rate, int zone, int flag, boolean bypass) {
        return MicModePolicy.getdspMicMode(new MicModeAttributes.Builder().setMicMode(micMode)
                .setSamplingRate(rate).setZone(zone).setFlag(flag).setBypassMode(bypass).build());
    }

    @Test
    public void audioModePolicySourceIds() {
        // For mode 15 and source 1, only the rate and the amp type change the id here. 16000 and
        // 44100 give 1, 48000 gives 2, and amp type 2 at 16000 gives 3.
        assertEquals(1, sourceId(15, 1, 0, 16000, 1));
        assertEquals(2, sourceId(15, 1, 0, 48000, 1));
        assertEquals(1, sourceId(15, 1, 0, 44100, 1));
        assertEquals(3, sourceId(15, 1, 0, 16000, 2));
        // Mode 16 with source 2 at 8000 gives 4 for amp type 1 and 6 for amp type 2.
        assertEquals(4, sourceId(16, 2, 0, 8000, 1));
        assertEquals(6, sourceId(16, 2, 0, 8000, 2));
        // With source 3 and a rate of 0, the phone type picks the id: phone 2 gives 7 and phone 0
        // gives 11.
        assertEquals(7, sourceId(15, 3, 2, 0, 1));
        assertEquals(10, sourceId(15, 3, 1, 0, 2));
        assertEquals(11, sourceId(15, 3, 0, 0, 1));
        assertEquals(4, sourceId(16, 1, 0, 0, 1));
        // A mode the policy does not know gives -1.
        assertEquals(-1, sourceId(20, 1, 0, 0, 1));
    }

    @Test
    public void micModePolicyChoiceAndFallBacks() {
        // A Bluetooth call splits on rate: 8000 gives 7, while 44100 and 48000 both give 8.
        assertEquals(7, dspMode(MicModeAttributes.MIC_MODE_BLUETOOTH_CALL, 8000, 0, 0, false));
        assertEquals(8, dspMode(MicModeAttributes.MIC_MODE_BLUETOOTH_CALL, 44100, 0, 0, false));
        assertEquals(8, dspMode(MicModeAttributes.MIC_MODE_BLUETOOTH_CALL, 48000, 0, 0, false));
        // Bypass changes the result for the same mode and rate: CarPlay at 32000 gives 5 with
        // bypass and 14 without.
        assertEquals(5, dspMode(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 32000, 0, 0, true));
        assertEquals(14, dspMode(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 32000, 0, 0, false));
        assertEquals(10, dspMode(MicModeAttributes.MIC_MODE_MODEM_CALL, 16000, 0, 0, true));
        // For voice recognition the zone and flag choose the mode: front gives 0, all gives 23,
        // and all with the front-VR-rear flag gives 21.
        assertEquals(0, dspMode(MicModeAttributes.MIC_MODE_VOICE_RECOGNITION, 0,
                MicModeAttributes.ZONE_FRONT, 0, false));
        assertEquals(23, dspMode(MicModeAttributes.MIC_MODE_VOICE_RECOGNITION, 0,
                MicModeAttributes.ZONE_ALL, 0, false));
        assertEquals(21, dspMode(MicModeAttributes.MIC_MODE_VOICE_RECOGNITION, 0,
                MicModeAttributes.ZONE_ALL, MicModeAttributes.FLAG_FRONT_VR_REAR_CM, false));
        assertEquals(1, dspMode(MicModeAttributes.MIC_MODE_DRIVER_VOICE, 24000,
                MicModeAttributes.ZONE_FRONT, 0, false));
        assertEquals(22, dspMode(MicModeAttributes.MIC_MODE_DRIVER_VOICE, 0,
                MicModeAttributes.ZONE_ALL, MicModeAttributes.FLAG_BI_ICC, false));
        assertEquals(16, dspMode(MicModeAttributes.MIC_MODE_SIRI, 0, 0, 0, false));
        assertEquals(24, dspMode(MicModeAttributes.MIC_MODE_ALL_TURN_OFF, 0, 0, 0, false));
        assertEquals(0, dspMode(MicModeAttributes.MIC_MODE_DEFAULT, 16000, 0, 0, false));
        // An unlisted mic mode, 9, falls back to 0, the same as the default mode.
        assertEquals(0, dspMode(9, 16000, 0, 0, false));
    }

    @Test
    public void levelsRunFromZeroToTwenty() {
        // Level settings accept 0 to 20 inclusive: 20 passes, while 21 and -1 fail.
        assertTrue(OemAudioSettings.FADER.isValid(0));
        assertTrue(OemAudioSettings.BALANCE.isValid(20));
        assertFalse(OemAudioSettings.BASS.isValid(21));
        assertFalse(OemAudioSettings.TREBLE.isValid(-1));
        assertEquals(OemAudioSettings.Switch.class, OemAudioSettings.BEEP_ACTIVE.getValueType());
    }
}
