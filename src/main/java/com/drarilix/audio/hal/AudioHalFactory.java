package com.drarilix.audio.hal;

import android.os.IBinder;
import android.util.Log;

/** A factory of {@link AudioHalWrapper}. */
public final class AudioHalFactory {
    static final String TAG = "AudioHalFactory";

    private AudioHalFactory() {}

    /**
     * Creates a new {@link AudioHalWrapper}.
     *
     * <p>If AIDL-based AudioHAL is in the manifest, it is returned.
     *
     * @return The AudioHalWrapper implementation based on the present version.
     * @throws IllegalStateException When there is no version of AudioHAL in manifest.
     */
    public static AudioHalWrapper newAudioHal() {
        // Blocks until the declared service registers. It returns null only when the manifest does
        // not declare it.
        IBinder binder = AudioHalWrapperAidl.getService();
        if (binder != null) {
            return new AudioHalWrapperAidl(binder);
        }

        Log.d(TAG, "AIDL OEM AudioHAL not in the manifest");
        // There is no fallback, so a missing declaration reaches the caller as an unchecked
        // exception.
        throw new IllegalStateException("Now version of OEM AudioHAL in the the manifest");
    }
}
