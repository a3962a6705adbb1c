package drarilix.power;

oneway interface IOEMPowerStateListener {
    void onPowerStateChanged(int state);
}
