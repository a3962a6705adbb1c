package drarilix.camera;

interface IDrarilixCameraStreamErrorListener {
}
