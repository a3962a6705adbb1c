/*
 * Maps an AudioModeAttributes request plus an amp type to a source id, the integer key of one row
 * in the fixed strategy table built in the static block. The lookup narrows the table one field at
 * a time. Audio mode is a hard filter, while source type, phone type, amp type and sampling rate
 * each narrow the list only when at least one row survives; otherwise the previous list is kept.
 * The result is the earliest-inserted key still among the candidates, or SOURCE_ID_NONE when the
 * audio-mode filter leaves nothing.
 */
package com.drarilix.audio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import drarilix.audio.AudioModeAttributes;

public class AudioModePolicy {
    /**
     * AMP_TYPE_NONE is 0, and CompareWithZeroMeansAll treats an input of 0 as matching any row's
     * amp type.
     */
    public static final int AMP_TYPE_NONE = 0;
    public static final int AMP_TYPE_INTERNAL = 1;
    public static final int AMP_TYPE_EXTERNAL = 2;
    /**
     * Returned only when no row passes the audio-mode filter, because the later filters never
     * empty a non-empty list.
     */
    public static final int SOURCE_ID_NONE = -1;

    /**
     * A LinkedHashMap keeps keys 1 to 11 in put order, which decides ties in
     * findBestStrategyIndex. Fields left unset on a row stay 0 (null for rates) and act as
     * wildcards: rows 3 and 6 accept any rate, and row 11 accepts any phone type and amp type.
     */
    private static Map<Integer, AudioModeStrategy> mHfSourceStrategies = new LinkedHashMap<>();
    static {
        // Define AudioMode Strategies
        mHfSourceStrategies.put(1, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_BLUETOOTH)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_BLUETOOTH_CALL)
                .setAmpType(AMP_TYPE_INTERNAL)
                .setSamplingRates(new int[]{8000, 16000})
                .build());
        mHfSourceStrategies.put(2, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_BLUETOOTH)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_BLUETOOTH_CALL)
                .setAmpType(AMP_TYPE_INTERNAL)
                .setSamplingRates(new int[]{24000, 32000, 48000})
                .build());
        mHfSourceStrategies.put(3, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_BLUETOOTH)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_BLUETOOTH_CALL)
                .setAmpType(AMP_TYPE_EXTERNAL)
                .build());
        mHfSourceStrategies.put(4, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_TMU)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_TMU_CALL)
                .setAmpType(AMP_TYPE_INTERNAL)
                .setSamplingRates(new int[]{8000, 16000})
                .build());
        mHfSourceStrategies.put(5, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_TMU)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_TMU_CALL)
                .setAmpType(AMP_TYPE_INTERNAL)
                .setSamplingRates(new int[]{24000, 32000, 48000})
                .build());
        mHfSourceStrategies.put(6, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_TMU)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_TMU_CALL)
                .setAmpType(AMP_TYPE_EXTERNAL)
                .build());
        mHfSourceStrategies.put(7, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_BLUETOOTH)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_RINGTONE)
                .setPhoneType(AudioModeAttributes.PHONE_TYPE_IPHONE)
                .setAmpType(AMP_TYPE_INTERNAL)
                .build());
        mHfSourceStrategies.put(8, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_BLUETOOTH)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_RINGTONE)
                .setPhoneType(AudioModeAttributes.PHONE_TYPE_GALAXY)
                .setAmpType(AMP_TYPE_INTERNAL)
                .build());
        mHfSourceStrategies.put(9, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_BLUETOOTH)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_RINGTONE)
                .setPhoneType(AudioModeAttributes.PHONE_TYPE_IPHONE)
                .setAmpType(AMP_TYPE_EXTERNAL)
                .build());
        mHfSourceStrategies.put(10, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_BLUETOOTH)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_RINGTONE)
                .setPhoneType(AudioModeAttributes.PHONE_TYPE_GALAXY)
                .setAmpType(AMP_TYPE_EXTERNAL)
                .build());
        mHfSourceStrategies.put(11, new AudioModeStrategy.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_BLUETOOTH)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_RINGTONE)
                .build());
    }

    /**
     * ama must be non-null because its getters are called directly; the amp type comes separately
     * and is not read from the attributes.
     */
    public static final int getSourceId(AudioModeAttributes ama, int ampType) {
        return findBestStrategyIndex(ama.getAudioMode(), ama.getSourceType(), ama.getPhoneType(), ampType, ama.getSamplingRate());
    }

    /**
     * Example with distinct nonzero constants: a Bluetooth-call request, phone type 0, internal
     * amp, 24000 Hz. Mode keeps rows 1, 2, 3 and 7 to 11. Source type keeps 1, 2 and 3. Phone type
     * keeps all three because their phone type is 0. Amp keeps 1 and 2. The rate check keeps only
     * 2, so 2 is returned. At 44100 Hz the rate filter would empty the list, so 1 and 2 remain and
     * 1 is returned.
     */
    private static int findBestStrategyIndex(int audioMode, int sourceType, Integer phoneType, int ampType, int samplingRate) {
        List<AudioModeStrategy> candidates = new ArrayList<>(mHfSourceStrategies.values());
        // An input mode of 0 keeps every row; a nonzero mode found in no row leaves the list
        // empty, and every later filter then returns that empty list.
        candidates = filter(candidates, (s) -> CompareWithZeroMeansAll(s.getAudioMode(), audioMode));
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareWithZeroMeansAll(s.getSourceType(), sourceType));
        // Phone type uses Compare, where only the row's 0 is a wildcard, so a request with phone
        // type 0 does not match rows 7 to 10.
        candidates = filterOrReturnOriginal(candidates, (s) -> Compare(s.getPhoneType(), phoneType));
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareWithZeroMeansAll(s.getAmpType(), ampType));
        // Example with an external amp and 16000 Hz: only row 3 survives the amp filter, and its
        // null rate list matches any rate, so 3 is returned.
        candidates = filterOrReturnOriginal(candidates, (s) -> CompareArrayWithZeroMeansAll(s.getSamplingRates(), samplingRate));

        // Walks the map rather than the candidate list so the key with the earliest insertion
        // wins; contains matches rows by identity, since AudioModeStrategy does not override
        // equals.
        for (Map.Entry<Integer, AudioModeStrategy> entry : mHfSourceStrategies.entrySet()) {
            if (candidates.contains(entry.getValue())) {
                return entry.getKey();
            }
        }
        return SOURCE_ID_NONE;
   }

    /**
     * A row with no rate list, or an input rate of 0, matches everything; otherwise the input must
     * equal one of the listed rates exactly.
     */
    private static boolean CompareArrayWithZeroMeansAll(int[] strategies, int input) {
        if (strategies != null && input != 0)
            return Arrays.stream(strategies).anyMatch( rate -> rate == input);
        else
            return true;
    }

    /**
     * Only the row side is a wildcard here, unlike CompareWithZeroMeansAll, which also lets an
     * input of 0 match any row.
     */
    private static boolean Compare(int strategy, int input) {
        if (strategy == 0)
            return true;
        else
            return strategy == input;
    }

    /**
     * Either side being 0 counts as a match, so a 0 in the row or in the request never excludes
     * anything.
     */
    private static boolean CompareWithZeroMeansAll(int strategy, int input) {
        if (strategy == 0 || input == 0)
            return true;
        else
            return strategy == input;
    }

    /**
     * This makes each later field a soft preference: a filter that would remove every candidate is
     * skipped, so an unmatched rate or amp type alone never produces SOURCE_ID_NONE.
     */
    private static List<AudioModeStrategy> filterOrReturnOriginal(List<AudioModeStrategy> strategies, Predicate<AudioModeStrategy> predicate) {
        List<AudioModeStrategy> filtered = filter(strategies, predicate);
        return filtered.isEmpty() ? strategies : filtered;
    } 

    /**
     * Returns a new list in the input order, which may be empty; the input list is left untouched.
     */
    private static List<AudioModeStrategy> filter(List<AudioModeStrategy> strategies, Predicate<AudioModeStrategy> predicate) {
        return strategies.stream().filter(predicate).collect(Collectors.toList());
    }
}
