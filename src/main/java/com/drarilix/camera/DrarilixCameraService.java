/*
 * Runs a system service that publishes a camera binder interface and relays view mode changes for
 * external cameras to registered listeners. A client's setViewModeStatus call becomes a message on
 * a dedicated handler thread. That thread records the new mode per camera type and, under mLock,
 * broadcasts it to every registered IOemExternalCameraStateListener. checkViewModeStatus answers
 * from the same per-camera map and returns 0 for a camera type that was never set. Because the
 * update is queued, a status read right after a set can still see the previous value.
 */
package com.drarilix.camera;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.drarilix.server.DrarilixSystemService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import drarilix.camera.IDrarilixCamera;
import drarilix.camera.IDrarilixCameraStateListener;
import drarilix.camera.IOemExternalCameraStateListener;

/**
 * This Class handles the Camera State Related Events.
 */
public class DrarilixCameraService extends DrarilixSystemService{

    private final Context mContext;
    /**
     * Serializes broadcasts on the OEM listener list, because RemoteCallbackList allows only one
     * beginBroadcast/finishBroadcast pass at a time, and guards the map writes made during those
     * broadcasts.
     */
    private final Object mLock = new Object();
    private static final boolean DBG = false;
    private static final String TAG = DrarilixCameraService.class.getSimpleName();

    private RemoteCallbackList<IDrarilixCameraStateListener> mViewModeListeners;
    private Map<Integer, Integer> mViewModeStatus;

    private RemoteCallbackList<IOemExternalCameraStateListener> mOemExternalCameraStateListener;
    /**
     * Latest view mode per camera type; it is written only in notifyOemViewModeStatusChange on the
     * handler thread and read by checkViewModeStatus on binder threads.
     */
    private Map<Integer, Integer> mExternalCameraViewModeStatusMap;

    private Map<Integer, Integer> mExternalCameraViewTypeMap;

    private OemExternalCameraStateHandler mOemExternalCameraStateHandler;

    public DrarilixCameraService(Context context) {
        super(context);
        mContext = context;
        mViewModeListeners = new RemoteCallbackList<IDrarilixCameraStateListener>();
        mViewModeStatus = new HashMap<Integer,Integer>();

        mOemExternalCameraStateListener = new RemoteCallbackList<IOemExternalCameraStateListener>();
        mExternalCameraViewModeStatusMap = new HashMap<Integer,Integer>();
        mExternalCameraViewTypeMap = new HashMap<Integer,Integer>();

        // The handler thread is created and started in the constructor, before onStart publishes
        // the binder, so setViewModeStatus always has a looper to post to.
        HandlerThread mHandlerThread = new HandlerThread("OemExternalCameraStateHandler");
        mHandlerThread.start();
        mOemExternalCameraStateHandler = new OemExternalCameraStateHandler(mHandlerThread.getLooper(), this);

        Log.d(TAG, "DrarilixCameraService Created");
    }

    /**
     * Service Interface to be Exposed
     */
    private final IBinder mService =  new IDrarilixCamera.Stub() {
        @Override
        @Deprecated
        public void registerViewModeListener(IDrarilixCameraStateListener listener) {
            Log.d(TAG, "registerViewModeListener Called in Service.");
            mViewModeListeners.register(listener);
        }
        @Override
        @Deprecated
        public void unregisterViewModeListener(IDrarilixCameraStateListener listener) {
            Log.d(TAG, "unregisterViewModeListener Called in Service.");
            mViewModeListeners.unregister(listener);
        }
        @Override
        public void registerOemExternalCameraStateListener(IOemExternalCameraStateListener listener) {
            Log.d(TAG, "registerOemExternalCameraStateListener Called in Service.");
            mOemExternalCameraStateListener.register(listener);
        }
        @Override
        public void unRegisterOemExternalCameraStateListener(IOemExternalCameraStateListener listener) {
            Log.d(TAG, "unRegisterOemExternalCameraStateListener Called in Service.");
            mOemExternalCameraStateListener.unregister(listener);
        }

        @Override
        public int checkViewModeStatus(int camType) {
            // An unknown camType yields 0 instead of null, so callers get a default status for
            // cameras that were never reported.
            int status = mExternalCameraViewModeStatusMap.getOrDefault(camType, 0);
            Log.d(TAG, "checkViewModeStatus Called in Service. camType : "+camType+" status : "+status);
            return status;
        }

        @Override
        public boolean setViewModeStatus(int status, int camType) {
            Log.d(TAG, "setViewModeStatus Called in Service. status: "+status+" camType : "+camType);
            // Only queues the change; the method returns true whether or not any listener is later
            // reached.
            mOemExternalCameraStateHandler.handleOemExtCamViewModeStatusChanged(status, camType);
            return true;
        }
    };


    @Override
    public String getFeatureDeclaration(){
        Log.d(TAG, "getFeatureDeclaration");
        return "com.drarilix.camera";
    }
    @Override
    public void onBootPhase(int phase){
        if (phase == PHASE_BOOT_COMPLETED) {
            Log.d(TAG, "Boot Completed");
        }
    }
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        //Publish Service
        publishBinderService("mobiscamera",mService);
        Log.d(TAG, "publishBinderService.DRARILIX_CAMERA_SERVICE end");
        init();
    }

    private void init() {
        Log.d(TAG, "init end");
    }

    private void doHandleOemViewModeStatusChange(int viewMode, int camType){
        Log.d(TAG, "doHandleOemExtCamViewModeStatusChange :: viewMode : "+viewMode + ", camType : "+camType);
        notifyOemViewModeStatusChange(viewMode, camType);
    }
    private void notifyOemViewModeStatusChange(int viewMode, int camType ) {
        synchronized (mLock) {
            // beginBroadcast snapshots the registered listeners and returns their count; each
            // getBroadcastItem index must stay below that count, and finishBroadcast must run
            // before the next broadcast.
            int numClients = mOemExternalCameraStateListener.beginBroadcast();
            Log.d(TAG, "The Number of Clients for mOemExternalCameraStateListener : " + numClients);
            // The map is updated before any callback runs, so a listener that calls
            // checkViewModeStatus from its callback sees the new value.
            mExternalCameraViewModeStatusMap.put(camType, viewMode);

            for (int idx = 0; idx < numClients; idx++) {
                IOemExternalCameraStateListener listener = mOemExternalCameraStateListener.getBroadcastItem(idx);
                // A RemoteException from one client is printed and skipped, so the remaining
                // clients still get the update.
                try {
                    listener.onOemCameraViewModeState(viewMode, camType);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mOemExternalCameraStateListener.finishBroadcast();
        }
    }

    private class OemExternalCameraStateHandler extends Handler {
        private static final int MSG_CAMERA_VIEW_MODE_STATUS_CHANGE = 0;
        private static final int MSG_CAMERA_VIEW_TYPE_CHANGE = 1;

        /**
         * handleMessage drops messages once this reference has been cleared.
         */
        private final WeakReference<DrarilixCameraService> handlerService;

        public OemExternalCameraStateHandler(Looper looper, DrarilixCameraService service) {
            super(looper);
            handlerService = new WeakReference<DrarilixCameraService>(service);
        }
        /**
         * Packs status and camType into a Bundle under the keys that handleMessage reads back,
         * then posts it to this handler's looper, which moves the notification off the calling
         * binder thread.
         */
        private void handleOemExtCamViewModeStatusChanged(int status, int camType ){
            Message msg = mOemExternalCameraStateHandler.obtainMessage();
            msg.what = MSG_CAMERA_VIEW_MODE_STATUS_CHANGE;
            if( null != msg ){
                Bundle bundle = new Bundle();
                bundle.putInt("status", status);
                bundle.putInt("camType", camType);
                msg.setData(bundle);
                sendMessage(msg);
            }
        }
        @Override
        public void handleMessage(Message msg) {
            DrarilixCameraService mDrarilixCameraService = handlerService.get();
            if (mDrarilixCameraService == null) {
                Log.d(TAG,"DrarilixCameraService is null");
                return;
            }

            switch (msg.what) {
                case MSG_CAMERA_VIEW_MODE_STATUS_CHANGE:
                    // Only the view mode message is handled; other message codes are ignored.
                    doHandleOemViewModeStatusChange(msg.getData().getInt("status"), msg.getData().getInt("camType"));
                    break;
                default:
                    break;
            }
        }
    }


}
