/*
 * Builds inputs for AudioModePolicy.getSourceId from fixed value sets, calls it once per input and
 * amplifier type, and prints each input with a readable label for the returned source id so the
 * output can be checked by eye. Nothing is asserted, so the run only produces console lines.
 */
package com.drarilix.audio.test;

import com.drarilix.audio.AudioModePolicy;

import java.util.ArrayList;
import java.util.List;

import drarilix.audio.AudioModeAttributes;

public class AudioModePolicyTest {

    public static void test_HfSourceIdStrategy() {
        // Filled first with the full cross product below and then with 30 mode-only cases; every
        // entry is later paired with both amp types.
        List<AudioModeAttributes> testCases = new ArrayList<>();

        int[] audioModes = {15, 16};
        int[] sourceTypes = {0, 1, 2, 3};
        int[] phoneTypes = {0, 1, 2};
        int[] ampTypes = {1, 2};
        int[] samplingRates = {0, 8000, 16000, 24000, 32000, 48000};

        // 여러 조합을 테스트 케이스로 추가
        for (int audioMode : audioModes) {
            for (int sourceType : sourceTypes) {
                for (int phoneType : phoneTypes) {
                    for (int samplingRate : samplingRates) {
                        // 2 modes × 4 source types × 3 phone types × 6 rates gives 144 cases, and
                        // rate 0 is included alongside the real rates.
                        testCases.add(new AudioModeAttributes.Builder()
                                .setAudioMode(audioMode)
                                .setSourceType(sourceType)
                                .setPhoneType(phoneType)
                                .setSamplingRate(samplingRate)
                                .build());
                    }
                }
            }
        }
        // Sweeps modes 0 through 29 with source type 1 only, leaving phone type and sampling rate
        // as the builder leaves them; these 30 cases bring the total to 174.
        for(int i=0;i<30;i++){
            testCases.add(new AudioModeAttributes.Builder()
                    .setAudioMode(i)
                    .setSourceType(1)
                    .build());
        }

        // 각 테스트 케이스에 대해 결과를 출력하여 확인
        for (AudioModeAttributes ama : testCases) {
            for (int ampType : ampTypes) {
                // Each of the 174 cases runs once with amp 1 and once with amp 2, so 348 lines are
                // printed.
                int resultIndex = AudioModePolicy.getSourceId(ama, ampType);
                String resultDescription = getResultDescription(resultIndex);
                // 테스트 케이스 정보와 결과를 출력하여 수동 확인
                String testCaseDescription = String.format("Mode: %s, Type: %s, Phone: %s, Rate: %d, Amp: %s",
                        ama.getAudioMode(),
                        getSourceTypeString(ama.getSourceType()),
                        getPhoneTypeString(ama.getPhoneType()),
                        ama.getSamplingRate(),
                        getAmpTypeString(ampType));
                System.out.println("test_HfSourceIdStrategy - Test Case: " + testCaseDescription + " -> Result: " + resultDescription);
            }
        }
    }


    // 테스트 케이스 정보를 문자열로 변환하는 헬퍼 함수들
    private static String getSourceTypeString(int sourceType) {
        // Labels follow the value sets looped over above, and a value outside them prints an
        // Unknown label rather than failing.
        switch (sourceType) {
            case 0: return "NONE";
            case 1: return "BLUETOOTH_CALL";
            case 2: return "TMU_CALL";
            case 3: return "RINGTONE";
            default: return "Unknown SourceType";
        }
    }

    private static String getPhoneTypeString(int phoneType) {
        switch (phoneType) {
            case 0: return "NONE";
            case 1: return "GALAXY";
            case 2: return "IPHONE";
            default: return "Unknown PhoneType";
        }
    }

    private static String getAmpTypeString(int ampType) {
        switch (ampType) {
            case 1: return "INTERNAL";
            case 2: return "EXTERNAL";
            default: return "Unknown AmpType";
        }
    }

    // SourceId 결과값을 설명하는 헬퍼 함수
    private static String getResultDescription(int index) {
        // Source ids 1 to 11 get labels and -1 means the policy picked nothing; any other value
        // falls to the default, which marks a result outside the expected range.
        switch (index) {
            case 1: return "BT Voice (Internal) 8K, 16K";
            case 2: return "BT Voice (Internal) 24K, 32K, 48K";
            case 3: return "BT Voice (External)";
            case 4: return "TMU Voice 8K, 16K";
            case 5: return "TMU Voice 24K, 32K, 48K";
            case 6: return "TMU Voice (External)";
            case 7: return "Ringtone iPhone";
            case 8: return "Ringtone Galaxy";
            case 9: return "Ringtone iPhone (External)";
            case 10: return "Ringtone Galaxy (External)";
            case 11: return "Ringtone Other";
            case -1 : return "Nothing selected";
            default: return "Unknown Result";
        }
    }
}
