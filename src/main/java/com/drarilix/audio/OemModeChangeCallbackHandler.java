/*
 * Keeps a set of remote IOemModeChangeCallback clients and fans audio-mode and mic-mode change
 * events out to them. Callers register and unregister raw IBinder objects, which are wrapped as
 * the callback interface before the BinderInterfaceContainer stores or removes them, and release()
 * empties that container. Each notification walks the container's current interfaces and calls the
 * matching method on each one.
 */
package com.drarilix.audio;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.drarilix.audio.util.BinderInterfaceContainer;

import drarilix.audio.AudioModeAttributes;
import drarilix.audio.IOemModeChangeCallback;
import drarilix.audio.MicModeAttributes;

/**
 * Handles the callbacks for the OEM audio and mic mode changes
 */
class OemModeChangeCallbackHandler {
    private static final String TAG  = OemModeChangeCallbackHandler.class.getSimpleName();
    private final BinderInterfaceContainer<IOemModeChangeCallback> mModeChangeCallbackContainer =
            new BinderInterfaceContainer<>();

    void release() {
        mModeChangeCallbackContainer.clear();
    }

    void onAudioModeChange(AudioModeAttributes ama) {
        for (BinderInterfaceContainer.BinderInterface<IOemModeChangeCallback> callback :
                mModeChangeCallbackContainer.getInterfaces()) {
            // A RemoteException from one client is logged and the loop moves on, so one failing
            // client does not stop delivery to the rest.
            try {
                callback.binderInterface.onAudioModeChanged(ama);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to callback onAudioModeChanged", e);
            }
        }
    }

    void onMicModeChange(MicModeAttributes mma) {
        for (BinderInterfaceContainer.BinderInterface<IOemModeChangeCallback> callback :
                mModeChangeCallbackContainer.getInterfaces()) {
            try {
                callback.binderInterface.onMicModeChanged(mma);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to callback onMicModeChange", e);
            }
        }
    }

    public void registerCallback(IBinder binder) {
        mModeChangeCallbackContainer.addBinder(IOemModeChangeCallback.Stub.asInterface(binder));
    }

    public void unregisterCallback(IBinder binder) {
        mModeChangeCallbackContainer.removeBinder(IOemModeChangeCallback.Stub.asInterface(binder));
    }
}
