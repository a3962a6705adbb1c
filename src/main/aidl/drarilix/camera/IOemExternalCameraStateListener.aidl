package drarilix.camera;

oneway interface IOemExternalCameraStateListener {
    void onOemCameraViewModeState(int viewMode, int camType);
}
