/*
 * Connects to a vendor power HAL at construction and forwards RTC alarm calls (set, get, disable)
 * to it. The connection is made only on a real device when the OEM type is MODEL_PBV. The HAL
 * reference is shared by the constructor, the death recipient and the three forwarding methods.
 * Each forwarding method checks that reference for null first, so after a failed lookup or a
 * binder death it logs and returns, and getRTCAlarm returns an empty string.
 */
package com.drarilix.power.manager;

import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.drarilix.power.DrarilixPowerConstants;
import com.drarilix.power.DrarilixPowerManagerService;

import vendor.mobis.powerhal.IPowerHal;

public class DrarilixPowerHalManager {
    private static final String TAG = DrarilixPowerHalManager.class.getSimpleName();

    private static final String POWERHAL_AIDL_INTF = "vendor.mobis.powerhal.IPowerHal/default";
    private DrarilixPowerManagerService mService;
    // for use PBV Product
    IPowerHal mDrarilixPowerHal ;
    /**
     * Set only when the binder lookup succeeds and the PBV branch runs; otherwise it stays null.
     */
    private IBinderListener mIBinderListener;
    // OEM Type
    private int mOEM = -1;

    /**
     * Death recipient that unlinks itself from the dead binder once and drops its reference and the
     * HAL's, so a second call and later alarm calls only log.
     */
    public class IBinderListener implements IBinder.DeathRecipient {
        private IBinder mIBinder;

        public IBinderListener(IBinder iBinder) {
            this.mIBinder = iBinder;
        }

        @Override
        public void binderDied() {

            if (mIBinder != null) {
                mIBinder.unlinkToDeath(this, 0);
                mIBinder = null;
            }
            mDrarilixPowerHal = null;

            Log.d(TAG, "DrarilixPowerHalManager binderDied");
        }
    }

    public DrarilixPowerHalManager(DrarilixPowerManagerService service, int oem) {
        mService = service;
        mOEM = oem;

        // The binder is looked up unconditionally but only used off the emulator and for OEM type
        // 1; in every other case mDrarilixPowerHal stays null.
        IBinder binder = ServiceManager.getService(POWERHAL_AIDL_INTF);

        if (!Build.IS_EMULATOR) {
            if (mOEM == DrarilixPowerConstants.MODEL_PBV) {
                if (binder == null) {
                    Log.e(TAG, "Getting " + POWERHAL_AIDL_INTF + " service daemon binder failed! ");
                } else {
                    mIBinderListener = new IBinderListener(binder);
                    try {
                        // linkToDeath throws RemoteException if the service process is already
                        // gone. The exception is only printed and the proxy is still assigned
                        // below, so later calls on it surface as RemoteException inside each
                        // method.
                        binder.linkToDeath(mIBinderListener, 0);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }

                    // asInterface wraps the remote binder in the generated IPowerHal proxy that
                    // the alarm methods call through.
                    mDrarilixPowerHal = IPowerHal.Stub.asInterface(binder);
                }
            }
        }
    }

    /* PowerHAL */
    /* set alarm on RTC */
    public void setRTCAlarm(int sec) {
        if (mDrarilixPowerHal == null) {
            Log.e(TAG, "DrarilixPowerHal service is not binded!!!");
            return;
        }
        // Only -1 is rejected before the HAL call; 0 and other negative values are passed through
        // unchanged.
        if (sec == -1) {
            Log.d(TAG, "setRTCAlarm request with invalid seccond value[-1]");
            return;
        }

        try {
            Log.d(TAG, "setRTCAlarm is called, sec : " + sec);
            mDrarilixPowerHal.setRTCAlarm(sec);
        } catch (RemoteException e) {
            Log.e(TAG, "Exception caught on setRTCAlarm while calling DrarilixPowerHAL Service! " + e);
        }
    }

    /* return alarm set on RTC */
    public String getRTCAlarm() {
        // An empty string is the result whenever the HAL is not bound, so callers cannot tell "not
        // bound" from an empty reply.
        String currentRTC = "";
        if (mDrarilixPowerHal == null) {
            Log.e(TAG, "DrarilixPowerHal service is not binded!!!");
            return currentRTC;
        }
        try {
            Log.d(TAG, "getRTCAlarm is called");
            currentRTC = mDrarilixPowerHal.getRTCAlarm();
        } catch (RemoteException e) {
            Log.e(TAG, "Exception caught on getRTCAlarm while calling DrarilixPowerHAL Service! " + e);
            // Unlike the other two methods, this one does not swallow a remote failure.
            // rethrowFromSystemServer turns it into a RuntimeException that propagates to the
            // caller.
            throw e.rethrowFromSystemServer();
        }
        return currentRTC;
    }

    /* disable alarm wakeup on RTC */
    public void disableAlarmInterrupt() {
        if (mDrarilixPowerHal == null) {
            Log.e(TAG, "DrarilixPowerHal service is not binded!!!");
            return;
        }

        try {
            Log.d(TAG, "disableAlarmInterrupt is called");
            // A RemoteException is only logged, so the caller gets no signal whether the interrupt
            // was actually disabled.
            mDrarilixPowerHal.disableAlarmInterrupt();
        } catch (RemoteException e) {
            Log.e(TAG, "Exception caught on disableAlarmInterrupt while calling DrarilixPowerHAL Service! " + e);
        }
    }
}
