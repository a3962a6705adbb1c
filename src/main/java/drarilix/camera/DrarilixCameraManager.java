/*
 * Gives app code a process-wide entry point to the external camera service, reached as a Binder
 * interface registered under "mobiscamera". getInstance creates one instance lazily, while the
 * service proxy lives in a static field shared with the static getService. The constructor,
 * checkService and each service-backed method consult that field, and ServiceManager is queried
 * again whenever the field is null. Only four methods forward to the service: listener
 * registration and removal, and reading and setting the view-mode status. Each of these logs and
 * gives up when the service is absent or throws RemoteException. The remaining public methods only
 * log and return fixed values, and IntDef groups name the ints that callers pass.
 */
package drarilix.camera;

import android.annotation.IntDef;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import drarilix.variant.VariantManager;

public class DrarilixCameraManager {
    private static final String TAG = "DrarilixCameraManager";

    // Singleton obj
    private static DrarilixCameraManager sInstance;

    // IDrarilixCamera service
    private static IDrarilixCamera sService;

    // Context
    private Context mContext;

    // VariantManager
    private VariantManager mVariantManager;

    /**
     * Keeping the application context means the long-lived singleton holds no shorter-lived
     * component context. The given context is used instead only when getApplicationContext returns
     * null.
     */
    private DrarilixCameraManager(Context context) {
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        // The lookup result is stored in the static field so that later checkService calls skip
        // ServiceManager once a lookup has succeeded.
        sService = DrarilixCameraManager.getService();
        // A missing service is fatal only when the device declares the "com.drarilix.camera" feature.
        // Without it, construction succeeds with sService still null.
        if(context.getPackageManager().hasSystemFeature("com.drarilix.camera")) {
            if (sService == null) {
                throw new RuntimeException("CAN Not connect DrarilixCameraService!!");
            }
        }

        // This runs after the feature check, so it is not reached when the constructor throws.
        mVariantManager = VariantManager.getInstance(mContext);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context matters
     * only on that first call; later calls return the existing instance and ignore their argument.
     * If the constructor throws, sInstance stays null and the next call tries again.
     */
    public static synchronized DrarilixCameraManager getInstance(Context context) {
        if(sInstance == null)
            sInstance = new DrarilixCameraManager(context);

        return sInstance;
    }

    /** @hide */
    static public IDrarilixCamera getService() {
        // Returns the cached proxy when one exists. This method never writes the field itself; the
        // constructor and checkService do that.
        if(DrarilixCameraManager.sService != null)
            return sService;

        // When no binder is registered under this name, ServiceManager returns null and the
        // generated asInterface returns null, which callers treat as the service being
        // unavailable.
        IBinder b = ServiceManager.getService("mobiscamera");
        return IDrarilixCamera.Stub.asInterface(b);
    }

    // service check
    private void checkService()
    {
        // Lets a manager created before the service was registered connect later. Every
        // service-backed method calls this first and then checks for null again, since the lookup
        // can still fail.
        if(DrarilixCameraManager.sService == null)
        {
            DrarilixCameraManager.sService = DrarilixCameraManager.getService();
        }
    }

    /**
     * These types are passed unchanged to the service by getExternalCameraViewModeStatus and
     * setExternalCameraViewModeStatus; the manager itself never branches on them.
     */
    public static final int EXTCAMERA_TYPE_NONE = 0x0;
    public static final int EXTCAMERA_TYPE_RVM = 0x1; /* 0x01 : RVM type */
    public static final int EXTCAMERA_TYPE_SVM = 0x2; /* 0x02 : SVM type */

    /** Ext. Camera Type */
    @IntDef({EXTCAMERA_TYPE_NONE, EXTCAMERA_TYPE_RVM, EXTCAMERA_TYPE_SVM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExtCameraType {
    }

    /**
     * Diagnosis codes form one consecutive range from 0 through 19 and are accepted by
     * getCameraDiagnosisVal, which returns 0 for every code.
     */
    public static final int CAM_DIAG_B16BB00 = 0;
    public static final int CAM_DIAG_B16a700 = 1;
    public static final int CAM_DIAG_B161F00 = 2;

    public static final int CAM_DIAG_DES_LOCK = 3;
    public static final int CAM_DIAG_DES_ERR = 4;
    public static final int CAM_DIAG_FRAME_ERR = 5;
    public static final int CAM_DIAG_I2C_ERR = 6;
    public static final int CAM_DIAG_INIT_ERR = 7;
    public static final int CAM_DIAG_RECOVERY_ERR = 8;
    public static final int CAM_DIAG_LVDS_RVM_LINE_FAULT = 9;
    public static final int CAM_DIAG_LVDS_RVM_LOCK_INDICATOR = 10;
    public static final int CAM_DIAG_LVDS_RVM_ERRB_INDICATOR_FWD = 11;
    public static final int CAM_DIAG_LVDS_RVM_ERRB_INDICATOR_REV = 12;
    public static final int CAM_DIAG_VIDEO_INPUT_ERROR_ISP = 13;
    public static final int CAM_DIAG_I2C_ERROR_ISP = 14;
    public static final int CAM_DIAG_I2C_ERROR_BSP = 15;
    public static final int CAM_DIAG_LOCK_PIN_ERRROR_REPEATER = 16;
    public static final int CAM_DIAG_DECODE_ERROR_REPEATER = 17;
    public static final int CAM_DIAG_ISP_UPDATE_ERROR = 18;

    public static final int CAM_DIAG_RVM_EOL = 19;

    @IntDef({CAM_DIAG_B16BB00, CAM_DIAG_B16a700, CAM_DIAG_B161F00,
            CAM_DIAG_DES_LOCK, CAM_DIAG_DES_ERR,
            CAM_DIAG_FRAME_ERR, CAM_DIAG_I2C_ERR,
            CAM_DIAG_INIT_ERR, CAM_DIAG_RECOVERY_ERR,
            CAM_DIAG_LVDS_RVM_LINE_FAULT, CAM_DIAG_LVDS_RVM_LOCK_INDICATOR,
            CAM_DIAG_LVDS_RVM_ERRB_INDICATOR_FWD, CAM_DIAG_LVDS_RVM_ERRB_INDICATOR_REV,
            CAM_DIAG_VIDEO_INPUT_ERROR_ISP, CAM_DIAG_I2C_ERROR_ISP, CAM_DIAG_I2C_ERROR_BSP,
            CAM_DIAG_LOCK_PIN_ERRROR_REPEATER, CAM_DIAG_DECODE_ERROR_REPEATER,
            CAM_DIAG_ISP_UPDATE_ERROR,
            CAM_DIAG_RVM_EOL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DiagnosisCode{}

    /**  @brief CameraStreamError Listener registration; only logs the call
     * @return  none
     */
    public void registerCameraStreamErrorListener(IDrarilixCameraStreamErrorListener listener) {
        Log.d(TAG, "registerCameraStreamErrorListener");
    }

    /**  @brief CameraStreamError Listener unregistration; only logs the call
     * @return  none
     */
    public void unregisterCameraStreamErrorListener() {
        Log.d(TAG, "unregisterCameraStreamErrorListener");
    }

    /**  @brief Camera State Info Listener registration; only logs the call
     * @return  none
     */
    @Deprecated
    public void registerViewModeListener(IDrarilixCameraStateListener listener) {
        Log.d(TAG, "registerViewModeListener");
    }

    /**  @brief Camera State Info Listener unregistration; only logs the call
     * @return  none
     */
    @Deprecated
    public void unregisterViewModeListener(IDrarilixCameraStateListener listener) {
        Log.d(TAG, "unregisterViewModeListener");
    }

    /**  @brief Register ExternalCamera State Listner
     * @return  none
     */
    public void registerOemExternalCameraStateListener(IOemExternalCameraStateListener listener) {
        Log.d(TAG, "registerOemExternalCameraStateListener");
        // A RemoteException is logged and swallowed, so the caller gets no sign that registration
        // failed. Without the service the call only logs.
        checkService();
        if (sService == null) {
            Log.e(TAG, "DrarilixCameraService is not available");
            return;
        }
        try {
            sService.registerOemExternalCameraStateListener(listener);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in registerOemExternalCameraStateListener",  e);
        }
    }

    /**  @brief UnRegister ExternalCamera State Listner
     * @return  none
     */
    public void unRegisterOemExternalCameraStateListener(IOemExternalCameraStateListener listener) {
        // Mirrors registration with the same lazy lookup, the same early return and the same
        // logged-and-dropped RemoteException, so a failed removal is invisible to the caller.
        Log.d(TAG, "unRegisterOemExternalCameraStateListener");
        checkService();
        if (sService == null) {
            Log.e(TAG, "DrarilixCameraService is not available");
            return;
        }
        try {
            sService.unRegisterOemExternalCameraStateListener(listener);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in unRegisterOemExternalCameraStateListener",  e);
        }
    }

    /**
     * ViewModeStatus Type
     */
    public static final int EXTCAM_VIEWMODE_STATUS_CAMERA_OFF = 0x0;
    /**
     * Status values run consecutively from 0 through 8. getExternalCameraViewModeStatus returns
     * whatever int the service sends, without checking it against this set.
     */
    public static final int EXTCAM_VIEWMODE_STATUS_DRIVING = 0x1;
    public static final int EXTCAM_VIEWMODE_STATUS_PARKING_FRONT = 0x2;
    public static final int EXTCAM_VIEWMODE_STATUS_PARKING_REAR = 0x3;
    public static final int EXTCAM_VIEWMODE_STATUS_PARKING_REAR_PREEMPTABLE = 0x4;
    public static final int EXTCAM_VIEWMODE_STATUS_RSPA = 0x5;
    public static final int EXTCAM_VIEWMODE_STATUS_RSPA_PREEMPTABLE = 0x6;
    public static final int EXTCAM_VIEWMODE_STATUS_PARKING_REAR_SHOW_READY = 0x7;
    public static final int EXTCAM_VIEWMODE_STATUS_PARKING_REAR_HIDE_READY = 0x8;

    @IntDef({EXTCAM_VIEWMODE_STATUS_CAMERA_OFF, EXTCAM_VIEWMODE_STATUS_DRIVING,
            EXTCAM_VIEWMODE_STATUS_PARKING_FRONT, EXTCAM_VIEWMODE_STATUS_PARKING_REAR,
            EXTCAM_VIEWMODE_STATUS_PARKING_REAR_PREEMPTABLE, EXTCAM_VIEWMODE_STATUS_RSPA,
            EXTCAM_VIEWMODE_STATUS_RSPA_PREEMPTABLE,
            EXTCAM_VIEWMODE_STATUS_PARKING_REAR_SHOW_READY,
            EXTCAM_VIEWMODE_STATUS_PARKING_REAR_HIDE_READY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExtCameraViewModeStatus {
    }

    /**  @brief Deprecated; only logs the call
     * @return  always -1
     */
    @Deprecated
    public int getViewModeStatus(@ExtCameraType int extCamType)
    {
        Log.d(TAG, "getViewModeStatus");

        return -1;
    }

    /**  @brief Check ExternalCamera ViewMode Status
     * @return  @see ExtCameraViewModeStatus, 0 on RemoteException or without the service
     */
    public int getExternalCameraViewModeStatus(@ExtCameraType int extCamType)
    {
        Log.d(TAG, "getExternalCameraViewModeStatus");

        // Besides marking failure, 0 equals EXTCAM_VIEWMODE_STATUS_CAMERA_OFF, so a caller cannot
        // tell an unavailable service from a camera reported as off.
        int nDrvResult = 0;
        checkService();
        if (sService == null) {
            Log.e(TAG, "DrarilixCameraService is not available");
            return nDrvResult;
        }
        try {
            nDrvResult = sService.checkViewModeStatus(extCamType);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in checkViewModeStatus", e);
        }
        return nDrvResult;
    }

    /**  @brief Deprecated; only logs the call
     * @return  always false
     */
    @Deprecated
    public boolean setViewModeStatus(@ExtCameraViewModeStatus int status,  @ExtCameraType int extCamType)
    {
        Log.d(TAG, "setViewModeStatus");

        return false;
    }

    /**  @brief Set ExternalCamera ViewMode Status
     * @return  service result, false on RemoteException or without the service
     */
    public boolean setExternalCameraViewModeStatus(@ExtCameraViewModeStatus int status,  @ExtCameraType int extCamType)
    {
        Log.d(TAG, "setExternalCameraViewModeStatus");

        checkService();
        if (sService == null) {
            Log.e(TAG, "DrarilixCameraService is not available");
            return false;
        }
        try {
            // The service's boolean is returned directly, so false means either that the service
            // refused or that the call never reached it.
            return sService.setViewModeStatus(status, extCamType);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in setViewModeStatus", e);
            return false;
        }
    }

    /**
     * Shares its name with the service method but never calls it, and returns -1 for every camera
     * type; -1 is none of the ExtCameraViewModeStatus values.
     */
    @Deprecated
    public int checkViewModeStatus(@ExtCameraType int extCamType) {
        Log.d(TAG, "checkViewModeStatus");

        return -1;
    }

    /**
     * This method and the RVM methods that follow read no field and never touch the service. Each
     * one logs a message and, where it has a result, returns a constant regardless of its
     * arguments.
     */
    public void onRVMISPFwUpdate(){
        Log.d(TAG, "onRVMISPFwUpdate");
    }

    public void RVMIspReset(){
        Log.d(TAG, "RVMIspReset");
    }

    @Deprecated
    public void updateRVMViewMode(int viewType)
    {
        Log.d(TAG, "updateRVMViewMode");
    }

    public boolean setExternalCameraViewType(int viewType, int camType)
    {
        Log.d(TAG, "setExternalCameraViewType is called");
        return false;
    }

    /**
     * Returns 5 for every camType; the value is not looked up anywhere.
     */
    public int getExternalCameraViewType(int camType)
    {
        Log.d(TAG, "getViewMode is called");

        return  5;
    }

    /**
     * Returns EXTCAMERA_TYPE_NONE, that is 0, on every call.
     */
    public int getRVMViewMode()
    {
        Log.d(TAG, "getRVMViewMode");

        return EXTCAMERA_TYPE_NONE;
    }

    public void setRVMViewModeType(int viewType){
        Log.d(TAG, "setRVMViewModeType");
    }

    public boolean isRVMIspFWUpdating(){
        Log.d(TAG, "isRVMIspFWUpdating");

        return false;
    }

    @Deprecated
    public void updateRVMISPFW(){
        Log.d(TAG, "updateRVMISPFW");
    }

    /**
     * The file path and the auto-reboot flag are ignored and 0 is returned. getISPFWUpdateStatus
     * below also returns 0, so polling the status after a request sees 0 every time.
     */
    public int requestRVMISPFWUpdate(String filePath, boolean isAutoReboot){
        Log.d(TAG, "requestRVMISPFWUpdate");

        return 0;
    }

    public int getISPFWUpdateStatus(){
        Log.d(TAG, "getISPFWUpdateStatus");

        return 0;
    }

    /**
     * Returns null rather than an empty string, so callers that print or compare the version must
     * handle null.
     */
    public String getRVMIspFWVersion(){
        Log.d(TAG, "getRVMIspFWVersion");

        return null;
    }

    public boolean isEnableRVMPGL(){
        Log.d(TAG, "isEnableRVMPGL");

        return false;
    }

    public void setRVMPGLOnOff(boolean onOff){
        Log.d(TAG, "setRVMPGLOnOff");
    }

    public void updateRVMPGLRatio(double factorSc1, double factorSc2){
        Log.d(TAG, "updateRVMPGLRatio");
    }

    /**
     * The array is left untouched and false is returned, so after this call it still holds
     * whatever the caller put in it.
     */
    public boolean getRVMPGLFactor(double[] factorArray){
        Log.d(TAG, "getRVMPGLFactor");
        return false;
    }

    public void saveRVMPGLFactor(){
        Log.d(TAG, "saveRVMPGLFactor");
    }

    /**
     * The logged text is "sendStreeringWheelAngleSignal", which is the string to search for when
     * tracing calls to this method.
     */
    @Deprecated
    public void sendRVMStreeringWheelAngleSignal(byte[] bytes){
        Log.d(TAG, "sendStreeringWheelAngleSignal");
    }

    public void updateRVMSASAngle(int angle){
        Log.d(TAG, "updateRVMSASAngle");
    }

    public void setRVMColorTuningMode(boolean setOnOff){
        Log.d(TAG, "setRVMColorTuningMode");
    }


    /**
     * RVMCalibrationDirection Type
     */
    public static final int RVM_CALIBRATION_DIRECTION_TOP = 0x0;
    /**
     * Direction codes run 0 through 3 and are meant for setRVMCalibration's first argument, which
     * is declared as a plain int.
     */
    public static final int RVM_CALIBRATION_DIRECTION_BOTTOM = 0x1;
    public static final int RVM_CALIBRATION_DIRECTION_RGIHT = 0x2;
    public static final int RVM_CALIBRATION_DIRECTION_LEFT = 0x3;

    @IntDef({RVM_CALIBRATION_DIRECTION_TOP, RVM_CALIBRATION_DIRECTION_BOTTOM,
            RVM_CALIBRATION_DIRECTION_RGIHT, RVM_CALIBRATION_DIRECTION_LEFT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RVMCalibrationDirection {
    }

    /**
     * The direction and byte value are ignored. Like saveRVMCalibration, resetRVMCalibration and
     * setRVMCalibrationMode below, this method returns false for every input.
     */
    public boolean setRVMCalibration(int rvmCalibrationDirection, byte value){
        Log.d(TAG, "setRVMCalibration");

        return false;
    }

    public boolean saveRVMCalibration(){
        Log.d(TAG, "saveRVMCalibration");

        return false;
    }

    public boolean resetRVMCalibration(){
        Log.d(TAG, "resetRVMCalibration");

        return false;
    }

    public boolean setRVMCalibrationMode(boolean mode){
        Log.d(TAG, "setRVMCalibrationMode");

        return false;
    }

    /**
     * Neither on nor off changes any state; the call only logs.
     */
    public void setRVMPreviewStatus(boolean onOff){
        Log.d(TAG, "setRVMPreviewStatus");
    }

    /**
     * The camera type and the diagnosis code are both ignored, and 0 comes back for every pair, so
     * a result of 0 cannot be read as a measured value.
     */
    public int getCameraDiagnosisVal(@ExtCameraType int camType,  @DiagnosisCode int diagnosisCode){
        Log.d(TAG, "getCameraDiagnosisVal");

        return 0;
    }
}
