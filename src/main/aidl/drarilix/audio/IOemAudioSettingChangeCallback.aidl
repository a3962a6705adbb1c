package drarilix.audio;

oneway interface IOemAudioSettingChangeCallback {
    void onAudioSettingChanged(String settingName);
}
