/*
 * Exercises MicModePolicy.getdspMicMode over every combination of mic mode, zone, flag, sampling
 * rate and bypass setting, and writes each input with the returned DSP mode to the Android log
 * under this class's tag. The value lists feed five nested loops that build MicModeAttributes
 * through its builder. A second loop calls the policy and formats both the attributes and the
 * result with the string helpers. Nothing is checked automatically, so results must be read from
 * logcat.
 */
package com.drarilix.audio.test;

import android.util.Log;

import com.drarilix.audio.MicModePolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import drarilix.audio.MicModeAttributes;

public class MicModePolicyTest {

    /**
     * Used as the log tag, so the output can be filtered by the class name.
     */
    private static final String TAG = MicModePolicyTest.class.getSimpleName();
    public static void runTest(String[] args) {
        // Test 케이스 리스트
        List<MicModeAttributes> testCases = new ArrayList<>();

        // 각 필드의 유효한 값 범위
        List<Integer> MicMode = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 100);
        // Only DEFAULT, FRONT and ALL from the zone labels below are tried.
        List<Integer> ZonePosition = Arrays.asList(0, 3, 7);
        // Covers all five flag values that getflagString names.
        List<Integer> Flag = Arrays.asList(0, 1, 2, 4, 3);
        List<Integer> SAMPLING_RATES = Arrays.asList(8000, 16000, 24000, 32000, 48000, 1234); // 1234는 범위 밖 값
        List<Boolean> bypassMode = Arrays.asList(true, false);


        // 모든 속성 조합에 대해 테스트 케이스 생성 (예시)
        for (Integer micModeItem : MicMode) {
            // Each Integer is unboxed to int; the lists contain no nulls, so the unboxing cannot
            // throw.
            int micmode = micModeItem;
            for (Integer zoneItem : ZonePosition) {
                int zone = zoneItem;
                for (Integer flagItem : Flag) {
                    int flag = flagItem;
                    for (Integer rateItem : SAMPLING_RATES) {
                        int sr = rateItem;
                        for(Boolean bypassItem : bypassMode){
                            boolean  bypassmode = bypassItem;
                            // The nesting yields 10 × 3 × 5 × 6 × 2 = 1800 attribute sets, each
                            // logged once below.
                            testCases.add(new MicModeAttributes.Builder()
                                    .setMicMode(micmode)
                                    .setZone(zone)
                                    .setFlag(flag)
                                    .setSamplingRate(sr)
                                    .setBypassMode(bypassmode)
                                    .build());
                        }

                    }
                }
            }
        }


        // 테스트 케이스 실행 및 결과 출력 (Log.d 사용)
        for (MicModeAttributes ama : testCases) {
            // MicModePolicy.getdspMicMode() 함수 호출하여 결과 얻기
            int dspMode = MicModePolicy.getdspMicMode(ama);
            // The raw dspMode is printed next to its label, so a value the helper does not know
            // still shows its number.
            Log.d(TAG, "Mic Mode: " + getmicmodeString(ama.getMicMode()) +
                            ", Zone: " + getzoneString(ama.getZone()) +
                            ", Flag: " + getflagString(ama.getFlag()) +
                            ", Sampling Rate: " + ama.getSamplingRate() +
                            ", Bypass Mode: " + ama.getBypassMode() +
                            " -> DSP Mode: " + dspMode + " : " + getdspmodeString(dspMode));


        }

    }

    // MicMode int 값을 문자열로 변환하는 헬퍼 함수 (디버깅 용도)
    private static String getmicmodeString(int MicMode) {
        // Mode 100 is the only value outside the 0 to 8 run; anything else prints Unknown Mic
        // Mode.
        switch (MicMode) {
            case 0:
                return "DEFAULT";
            case 1:
                return "VOICE_RECOGNITION";
            case 2:
                return "DRIVER_VOICE";
            case 3:
                return "BLUETOOTH_CALL";
            case 4:
                return "CARPLAY_CALL";
            case 5:
                return "MODEM_CALL";
            case 6:
                return "VOICE_MEMO";
            case 7:
                return "ANDROID_AUTO_CALL";
            case 8:
                return "SIRI";
            case 100:
                return "ALL_TURN_OFF";
            default:
                return "Unknown Mic Mode";
        }
    }

    // ZonePosition int 값을 문자열로 변환하는 헬퍼 함수 (디버깅 용도)
    private static String getzoneString(int zone) {
        // Accepts zones 0 to 7, although the test only feeds 0, 3 and 7.
        switch (zone) {
            case 0:
                return "DEFAULT";
            case 1:
                return "FRONT_LEFT";
            case 2:
                return "FRONT_RIGHT";
            case 3:
                return "FRONT";
            case 4:
                return "REAR_LEFT";
            case 5 :
                return "REAR_RIGHT";
            case 6:
                return "REAR";
            case 7:
                return "ALL";
            default:
                return "Unknown Zone";
        }
    }

    // Flag int 값을 문자열로 변환하는 헬퍼 함수 (디버깅 용도)
    private static String getflagString(int flag) {
        switch (flag) {
            case 0:
                return "DEFAULT";
            case 1:
                return "FRONT_CM_REAR_VR";
            case 2:
                return "FRONT_VR_REAR_CM";
            case 3:
                return "ICC_FRONT";
            case 4:
                return "BI_ICC";
            default:
                return "Unknown Zone";
        }
    }

    // DSP Mode int 값을 문자열로 변환하는 헬퍼 함수 (디버깅 용도)
    private static String getdspmodeString(int dspmode) {
        // Labels for the DSP mode numbers that getdspMicMode may return; the rate in each name,
        // such as 16K, is only part of the label and is not used in any calculation here.
        switch (dspmode) {
            case 0: return "VR_FRONT_2ZONE_16K";
            case 1: return "ICC_FRONT_24K";
            case 2: return "CAR_PLAY_8K_BYPASS";
            case 3: return "CAR_PLAY_16K_BYPASS";
            case 4: return "CAR_PLAY_24K_BYPASS";
            case 5: return "CAR_PLAY_32K_BYPASS";
            case 6: return "CAR_PLAY_48K_BYPASS";
            case 7: return "BT_8K";
            case 8: return "BT_16K";
            case 9: return "MODEM_8K";
            case 10: return "MODEM_16K";
            case 11: return "CAR_PLAY_8K";
            case 12: return "CAR_PLAY_16K";
            case 13: return "CAR_PLAY_24K";
            case 14: return "CAR_PLAY_32K";
            case 15: return "CAR_PLAY_48K";
            case 16: return "SIRI_24K";
            case 17: return "AAUTO_16K";
            case 18: return "VOICE_16K";
            case 20: return "FRONT_CM_REAR_VR_16K";
            case 21: return "FRONT_VR_REAR_CM_16K";
            case 22: return "BI_ICC_24K";
            case 23: return "VR_4ZONE_16K";
            case 24: return "ALL_STREAM_TURN_OFF";
            default:
                return "Unknown DSP Mode";
        }
    }

}
