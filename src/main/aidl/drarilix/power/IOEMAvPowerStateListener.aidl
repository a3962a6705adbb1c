package drarilix.power;

oneway interface IOEMAvPowerStateListener {
    void onAvPowerStateChanged(int state);
}
