package drarilix.camera;

interface IDrarilixCameraStateListener {
}
