/*
 * Keeps the binder listeners that want volume enforcer status changes and broadcasts each change
 * to all of them. Clients register and unregister with raw binders, which are wrapped as
 * IVolumeEnforcerListener.
 */
package com.drarilix.audio;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.drarilix.audio.util.BinderInterfaceContainer;

import drarilix.audio.IVolumeEnforcerListener;

class VolumeEnforcerStatusChangeCallbackHandler {
    private static final String TAG = VolumeEnforcerStatusChangeCallbackHandler.class.getSimpleName();

    private final BinderInterfaceContainer<IVolumeEnforcerListener> mVolumeEnforcerStatusChangeCallbackContainer = new BinderInterfaceContainer<>();

    void release() {
        // Drops every registered listener; later status changes reach no one until clients
        // register again.
        mVolumeEnforcerStatusChangeCallbackContainer.clear();
    }

    void onVolumeEnforcerStatusChanged(int volumeEnforcer, boolean on) {
        for (BinderInterfaceContainer.BinderInterface<IVolumeEnforcerListener> client : mVolumeEnforcerStatusChangeCallbackContainer.getInterfaces()) {
            try {
                // A RemoteException from one client is logged and the loop goes on, so the other
                // listeners are still notified.
                client.binderInterface.onVolumeEnforcerStatusChanged(volumeEnforcer, on);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to callback onVolumeEnforcerStatusChanged", e);
            }
        }
    }

    public void registerCallback(IBinder binder) {
        mVolumeEnforcerStatusChangeCallbackContainer.addBinder(IVolumeEnforcerListener.Stub.asInterface(binder));
    }

    public void unregisterCallback(IBinder binder) {
        mVolumeEnforcerStatusChangeCallbackContainer.removeBinder(IVolumeEnforcerListener.Stub.asInterface(binder));
    }
}
