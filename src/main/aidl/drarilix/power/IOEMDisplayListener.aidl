package drarilix.power;

oneway interface IOEMDisplayListener {
    void onDisplayStateChanged(int displayId, int state);
}
