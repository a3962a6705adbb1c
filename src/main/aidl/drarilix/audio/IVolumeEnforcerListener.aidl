package drarilix.audio;

oneway interface IVolumeEnforcerListener {
    void onVolumeEnforcerStatusChanged(int volumeEnforcer, boolean on);
}
