package drarilix.audio;

import drarilix.audio.AudioModeAttributes;
import drarilix.audio.MicModeAttributes;
import drarilix.audio.ParcelableMap;

interface IOemAudioService {
    void setAudioMode(in AudioModeAttributes ama);
    void releaseAudioMode(in AudioModeAttributes ama);
    AudioModeAttributes getAudioMode();
    void setMicMode(in MicModeAttributes mma);
    void releaseMicMode(in MicModeAttributes mma);
    MicModeAttributes getMicMode();
    void registerOemModeChangeCallback(IBinder binder);
    void unregisterOemModeChangeCallback(IBinder binder);
    void registerOemAudioSettingChangeCallback(IBinder binder);
    void unregisterOemAudioSettingChangeCallback(IBinder binder);
    void registerVolumeEnforcerStatusChangeCallback(IBinder binder);
    void unregisterVolumeEnforcerStatusChangeCallback(IBinder binder);
    void setAudioSetting(String settingName, String value);
    String getAudioSetting(String settingName);
    boolean isAudioSettingAvailable(String settingName);
    void setMasterDuckingMode(int duckingMode);
    int getMasterDuckingMode();
    void setDuckingMode(int audioSessionId, int duckingMode);
    int getDuckingMode(int audioSessionId);
    void setSpeakerChannel(int audioSessionId, int channel);
    int getSpeakerChannel(int audioSessionId);
    void setVolumeEnforcer(String packageName, int volumeEnforcerType);
    void releaseVolumeEnforcer(String packageName, int volumeEnforcerType);
    int[] getCurrentEnabledVolumeEnforcers();
    ParcelableMap getTuningVersionMap();
}
