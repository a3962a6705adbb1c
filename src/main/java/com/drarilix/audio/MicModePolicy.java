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

    private static final List<Integer> SAMPLING_RATES = Arrays.asList(
        SAMPLING_RATE_DEFAULT,
        SAMPLING_RATE_8K,
        SAMPLING_RATE_16K,
        SAMPLING_RATE_24K,
        SAMPLING_RATE_32K,
        SAMPLING_RATE_48K
    );

    private static final DspModeConfig[] micConvertInfo = {
    };

    /**
     * Returns the dspMode of the best row for the mic mode, or 0 when no row has that mic mode.
     */
    public static int getdspMicMode(MicModeAttributes mma) {
        int input_SamplingRate = mma.getSamplingRate();
        mma.getZone();
        ArrayList<Integer> mathced_SR = new ArrayList<Integer>();
        for (DspModeConfig CheckConfig : micConvertInfo) {
            if (CheckConfig.micMode == mma.getMicMode()) 
                mathced_SR.add(CheckConfig.samplingRate);
        }
        // fall back to 16k when the rate is unknown or not configured for this mic mode
        if (!SAMPLING_RATES.contains(mma.getSamplingRate()) || !mathced_SR.contains(input_SamplingRate))
            input_SamplingRate = SAMPLING_RATE_16K;
        return findBestConfigIndex(mma.getMicMode(), mma.getZone(), mma.getFlag(), mma.getBypassMode(), input_SamplingRate);
    }

    /**
     * Mic mode must match exactly. For zone, flag and rate, an input of 0 matches any row, and
     * each filter is skipped when it would leave nothing.
     */
    private static int findBestConfigIndex(int micMode, int zone, int flag, boolean bypassMode, int samplingRate) {
        List<DspModeConfig> candidates = new ArrayList<DspModeConfig>(Arrays.asList(micConvertInfo));

        // main filter sequence
        candidates = filter(candidates, (s) -> CompareWithSame(s.micMode, micMode));                // microphone mode
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareWithInputZeroMeansAll(s.zone, zone));         // zone
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareWithInputZeroMeansAll(s.flag, flag));        // flag
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareBoolWithSame(s.byPassMode, bypassMode));    // bypass mode
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareWithInputZeroMeansAll(s.samplingRate, samplingRate));    // Sampling rate

        // return dsp mode of the first matching config
        for (DspModeConfig config : micConvertInfo) {
            if (candidates.contains(config))
                return config.dspMode;
        }
        return 0;
    }

    private static boolean CompareBoolWithSame(boolean strategy, boolean input) {
        return strategy == input;
    }

    private static boolean CompareWithSame(int strategy, int input) {
        return strategy == input;
    }

    private static boolean CompareWithInputZeroMeansAll(int strategy, int input) {
        if (input == 0)
            return true;
        else
            return strategy == input;
    }

    private static List<DspModeConfig> filterOrReturnOriginal(List<DspModeConfig> strategies, Predicate<DspModeConfig> predicate) {
        List<DspModeConfig> filtered = filter(strategies, predicate);
        return filtered.isEmpty() ? strategies : filtered;
    } 

    private static List<DspModeConfig> filter(List<DspModeConfig> strategies, Predicate<DspModeConfig> predicate) {
        return strategies.stream().filter(predicate).collect(Collectors.toList());
    }

}
