/*
 * Forwards audio setting-change notifications to remote clients that registered callback binders.
 * Clients register and unregister through the raw binder, which is converted to the callback
 * interface before it is stored in or removed from the container. onAudioSettingChanged calls each
 * stored interface in turn, and release drops all of them.
 */
package com.drarilix.audio;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.drarilix.audio.util.BinderInterfaceContainer;

import drarilix.audio.IOemAudioSettingChangeCallback;

class OemAudioSettingChangeCallbackHandler {
    private static final String TAG = OemAudioSettingChangeCallbackHandler.class.getSimpleName();

    private final BinderInterfaceContainer<IOemAudioSettingChangeCallback> mAudioSettingChangeCallbackContainer =
                new BinderInterfaceContainer<IOemAudioSettingChangeCallback>();




    void release() {
        mAudioSettingChangeCallbackContainer.clear();
    }

    /**
     * A RemoteException from one client is logged, and the loop continues to the remaining
     * clients.
     */
    void onAudioSettingChanged(String key) {
        for (BinderInterfaceContainer.BinderInterface<IOemAudioSettingChangeCallback> callback : mAudioSettingChangeCallbackContainer.getInterfaces()) {
            try {
                callback.binderInterface.onAudioSettingChanged(key);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to callback onAudioSettingChanged", e);
            }
        }
    }

    /**
     * For client
     */
    public void registerCallback(IBinder binder) {
        // Registration and removal convert the binder the same way through Stub.asInterface, so
        // the container receives comparable interface objects.
        mAudioSettingChangeCallbackContainer.addBinder(IOemAudioSettingChangeCallback.Stub.asInterface(binder));
    }

    public void unregisterCallback(IBinder binder) {
        mAudioSettingChangeCallbackContainer.removeBinder(IOemAudioSettingChangeCallback.Stub.asInterface(binder));
    }
}
