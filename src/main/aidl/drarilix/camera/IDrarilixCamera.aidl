package drarilix.camera;

import drarilix.camera.IDrarilixCameraStateListener;
import drarilix.camera.IOemExternalCameraStateListener;

interface IDrarilixCamera {
    void registerViewModeListener(IDrarilixCameraStateListener listener);
    void unregisterViewModeListener(IDrarilixCameraStateListener listener);
    void registerOemExternalCameraStateListener(IOemExternalCameraStateListener listener);
    void unRegisterOemExternalCameraStateListener(IOemExternalCameraStateListener listener);
    int checkViewModeStatus(int camType);
    boolean setViewModeStatus(int status, int camType);
}
