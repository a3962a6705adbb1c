/*
 * Converts MicModeAttributes into a DSP mode number using the micConvertInfo table. getdspMicMode
 * first replaces the requested rate with 16000 when that rate is unknown or unlisted for the mic
 * mode. findBestConfigIndex then narrows the table: mic mode must match exactly, while zone, flag,
 * bypass and rate each narrow the list only if some row survives. The first surviving row in table
 * order gives the result.
 */
package com.drarilix.audio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import drarilix.audio.MicModeAttributes;

public class MicModePolicy {
    private static final String TAG = MicModePolicy.class.getSimpleName();

    private static final int SAMPLING_RATE_DEFAULT = 0;
    private static final int SAMPLING_RATE_8K = 8000;
    private static final int SAMPLING_RATE_16K = 16000;
    private static final int SAMPLING_RATE_24K = 24000;
    private static final int SAMPLING_RATE_32K = 32000;
    private static final int SAMPLING_RATE_48K = 48000;

    /**
     * Includes 0, so a request at rate 0 passes the first check in getdspMicMode; it is still
     * replaced by 16000 unless some row for that mic mode has rate 0.
     */
    private static final List<Integer> SAMPLING_RATES = Arrays.asList(
        SAMPLING_RATE_DEFAULT,
        SAMPLING_RATE_8K,
        SAMPLING_RATE_16K,
        SAMPLING_RATE_24K,
        SAMPLING_RATE_32K,
        SAMPLING_RATE_48K
    );

    // One row a DSP mode: its mic mode, rate, zone, flag and bypass. Where filters leave several
    // rows the first wins, so a VR request for all zones without a flag gets VR_4ZONE_16K.
    private static final DspModeConfig[] micConvertInfo = {
        // VR_FRONT_2ZONE_16K
        new DspModeConfig(MicModeAttributes.MIC_MODE_VOICE_RECOGNITION, 0, SAMPLING_RATE_16K, MicModeAttributes.ZONE_FRONT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // VR_4ZONE_16K
        new DspModeConfig(MicModeAttributes.MIC_MODE_VOICE_RECOGNITION, 23, SAMPLING_RATE_16K, MicModeAttributes.ZONE_ALL,
                MicModeAttributes.FLAG_DEFAULT, false),
        // ICC_FRONT_24K
        new DspModeConfig(MicModeAttributes.MIC_MODE_DRIVER_VOICE, 1, SAMPLING_RATE_24K, MicModeAttributes.ZONE_FRONT,
                MicModeAttributes.FLAG_ICC_FRONT, false),
        // CAR_PLAY_8K_BYPASS
        new DspModeConfig(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 2, SAMPLING_RATE_8K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, true),
        // CAR_PLAY_16K_BYPASS
        new DspModeConfig(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 3, SAMPLING_RATE_16K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, true),
        // CAR_PLAY_24K_BYPASS
        new DspModeConfig(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 4, SAMPLING_RATE_24K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, true),
        // CAR_PLAY_32K_BYPASS
        new DspModeConfig(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 5, SAMPLING_RATE_32K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, true),
        // CAR_PLAY_48K_BYPASS
        new DspModeConfig(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 6, SAMPLING_RATE_48K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, true),
        // BT_8K
        new DspModeConfig(MicModeAttributes.MIC_MODE_BLUETOOTH_CALL, 7, SAMPLING_RATE_8K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // BT_16K
        new DspModeConfig(MicModeAttributes.MIC_MODE_BLUETOOTH_CALL, 8, SAMPLING_RATE_16K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // MODEM_8K
        new DspModeConfig(MicModeAttributes.MIC_MODE_MODEM_CALL, 9, SAMPLING_RATE_8K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // MODEM_16K
        new DspModeConfig(MicModeAttributes.MIC_MODE_MODEM_CALL, 10, SAMPLING_RATE_16K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // CAR_PLAY_8K
        new DspModeConfig(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 11, SAMPLING_RATE_8K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // CAR_PLAY_16K
        new DspModeConfig(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 12, SAMPLING_RATE_16K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // CAR_PLAY_24K
        new DspModeConfig(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 13, SAMPLING_RATE_24K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // CAR_PLAY_32K
        new DspModeConfig(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 14, SAMPLING_RATE_32K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // CAR_PLAY_48K
        new DspModeConfig(MicModeAttributes.MIC_MODE_CARPLAY_CALL, 15, SAMPLING_RATE_48K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // SIRI_24K
        new DspModeConfig(MicModeAttributes.MIC_MODE_SIRI, 16, SAMPLING_RATE_24K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // AAUTO_16K
        new DspModeConfig(MicModeAttributes.MIC_MODE_ANDROID_AUTO_CALL, 17, SAMPLING_RATE_16K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // VOICE_16K
        new DspModeConfig(MicModeAttributes.MIC_MODE_VOICE_MEMO, 18, SAMPLING_RATE_16K, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
        // FRONT_CM_REAR_VR_16K
        new DspModeConfig(MicModeAttributes.MIC_MODE_VOICE_RECOGNITION, 20, SAMPLING_RATE_16K, MicModeAttributes.ZONE_ALL,
                MicModeAttributes.FLAG_FRONT_CM_REAR_VR, false),
        // FRONT_VR_REAR_CM_16K
        new DspModeConfig(MicModeAttributes.MIC_MODE_VOICE_RECOGNITION, 21, SAMPLING_RATE_16K, MicModeAttributes.ZONE_ALL,
                MicModeAttributes.FLAG_FRONT_VR_REAR_CM, false),
        // BI_ICC_24K
        new DspModeConfig(MicModeAttributes.MIC_MODE_DRIVER_VOICE, 22, SAMPLING_RATE_24K, MicModeAttributes.ZONE_ALL,
                MicModeAttributes.FLAG_BI_ICC, false),
        // ALL_STREAM_TURN_OFF
        new DspModeConfig(MicModeAttributes.MIC_MODE_ALL_TURN_OFF, 24, SAMPLING_RATE_DEFAULT, MicModeAttributes.ZONE_DEFAULT,
                MicModeAttributes.FLAG_DEFAULT, false),
    };

    /**
     * mma must be non-null. Collects the rate of every row with the same mic mode; duplicates do
     * no harm because the list is only searched with contains.
     */
    public static int getdspMicMode(MicModeAttributes mma) {
        int samplingRate = mma.getSamplingRate();
        ArrayList<Integer> matchedSamplingRates = new ArrayList<Integer>();
        for (DspModeConfig config : micConvertInfo) {
            if (config.micMode == mma.getMicMode()) 
                matchedSamplingRates.add(config.samplingRate);
        }
        // fall back to 16k when the rate is unknown or not configured for this mic mode
        if (!SAMPLING_RATES.contains(mma.getSamplingRate()) || !matchedSamplingRates.contains(samplingRate))
            samplingRate = SAMPLING_RATE_16K;
        // Example: a mic mode whose only rows are at 24000, asked for 16000. 16000 is not among
        // its rates, so 16000 is passed on anyway. The rate filter finds no 16000 row and is
        // skipped, so the 24000 row's DSP mode is returned.
        return findBestConfigIndex(mma.getMicMode(), mma.getZone(), mma.getFlag(), mma.getBypassMode(), samplingRate);
    }

    /**
     * Example: MIC_MODE_CARPLAY_CALL with zone 0, flag 0, bypass true and 32000 Hz. Mic mode keeps
     * the ten CarPlay rows, and zone and flag 0 keep them all. Bypass keeps DSP modes 2 to 6, and
     * the rate keeps 5. With bypass false the result is 14.
     */
    private static int findBestConfigIndex(int micMode, int zone, int flag, boolean bypassMode, int samplingRate) {
        List<DspModeConfig> candidates = new ArrayList<DspModeConfig>(Arrays.asList(micConvertInfo));

        // main filter sequence
        candidates = filter(candidates, (s) -> CompareWithSame(s.micMode, micMode));                // microphone mode
        // An input zone of 0 matches every row; a nonzero zone that no surviving row has is
        // ignored rather than failing.
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareWithInputZeroMeansAll(s.zone, zone));         // zone
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareWithInputZeroMeansAll(s.flag, flag));        // flag
        // Bypass has no wildcard; if no surviving row has the requested value, this filter is
        // skipped.
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareBoolWithSame(s.byPassMode, bypassMode));    // bypass mode
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareWithInputZeroMeansAll(s.samplingRate, samplingRate));    // Sampling rate

        // return dsp mode of the first matching config
        for (DspModeConfig config : micConvertInfo) {
            // The loop walks the table rather than the candidates so table order decides; contains
            // matches rows by identity, since DspModeConfig does not override equals.
            if (candidates.contains(config))
                return config.dspMode;
        }
        // Reached only when no row has the requested mic mode; 0 is also the DSP mode of the
        // VR_FRONT_2ZONE_16K row.
        return 0;
    }

    private static boolean CompareBoolWithSame(boolean strategy, boolean input) {
        return strategy == input;
    }

    private static boolean CompareWithSame(int strategy, int input) {
        return strategy == input;
    }

    /**
     * Only the input side is a wildcard: a row whose zone or flag is 0 matches only an input of 0,
     * unlike AudioModePolicy, where a 0 in the row also matches anything.
     */
    private static boolean CompareWithInputZeroMeansAll(int strategy, int input) {
        if (input == 0)
            return true;
        else
            return strategy == input;
    }

    /**
     * Skips any filter that would leave no rows, which is what makes zone, flag, bypass and rate
     * soft preferences after the hard mic-mode match.
     */
    private static List<DspModeConfig> filterOrReturnOriginal(List<DspModeConfig> strategies, Predicate<DspModeConfig> predicate) {
        List<DspModeConfig> filtered = filter(strategies, predicate);
        return filtered.isEmpty() ? strategies : filtered;
    } 

    private static List<DspModeConfig> filter(List<DspModeConfig> strategies, Predicate<DspModeConfig> predicate) {
        return strategies.stream().filter(predicate).collect(Collectors.toList());
    }

}
