/*
 * Forwards each audio call to the OEM AudioHAL over a binder proxy looked up by service name,
 * logging any RemoteException instead of throwing it, so void calls silently do nothing on failure
 * and getters fall back to -1, an empty string or an empty list. Stream information from the HAL
 * is copied field by field into AudioHalStreamInfo objects. When the HAL process dies, binderDied
 * fetches a new binder, rebuilds the proxy, re-registers for death notification and only then
 * tells the caller's recipient, so calls made from that callback reach the new service.
 */
package com.drarilix.audio.hal;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import vendor.mobis.audiohal.IAudioHal;
import vendor.mobis.audiohal.StreamInfo;

/**
 * An AIDL wrapper around the vendor.mobis.audiohal.IAudioHal AIDL interface
 */

public final class AudioHalWrapperAidl implements AudioHalWrapper, IBinder.DeathRecipient {
    static final String TAG = "AudioHalWrapperAidl";
    private static final int AIDL_AUDIO_HAL_VERSION_1 = 1;
    /**
     * Instance name passed to the service manager; it must match the name under which the HAL is
     * declared and registered.
     */
    private static final String AUDIO_HAL_SERVICE =
            "vendor.mobis.audiohal.IAudioHal/default";

    /**
     * Caller's callback, kept so binderDied can both re-register it and notify it; null until
     * linkToDeath succeeds and again after unlinkToDeath.
     */
    private AudioHalWrapperAidl.AudioHalDeathRecipient mDeathRecipient;
    /**
     * Both this field and mBinder are volatile because binderDied replaces them on a binder thread
     * while other threads may be calling the forwarding methods.
     */
    private volatile IAudioHal mAudioHal;
    private volatile IBinder mBinder;

    /**
     * Waits for, and returns, the IBinder for the declared OEM AudioHAL service.
     *
     * @return The IBinder for OEM AudioHAL service, null if manifest doesn't have it.
     */
    public static IBinder getService() {
        // Blocks until a declared service has registered; returns null only when the manifest does
        // not declare it, which AudioHalFactory checks before constructing.
        return ServiceManager.waitForDeclaredService(AUDIO_HAL_SERVICE);
    }

    public AudioHalWrapperAidl(IBinder binder) {
        // A null binder fails here with NullPointerException rather than on the first remote call.
        mBinder = Objects.requireNonNull(binder);
        // asInterface yields either a local implementation or a proxy that marshals calls across
        // processes.
        mAudioHal = IAudioHal.Stub.asInterface(binder);
    }

    @Override
    public void setAudioMode(int audioMode, int sourceId) {
        try {
            // Every forwarding method follows this pattern: the remote error is logged without the
            // exception, and the caller gets no signal that the call failed.
            mAudioHal.setAudioMode(audioMode, sourceId);
        } catch (RemoteException e) {
            Log.e(TAG, "setAudioMode failed");
        }
    }

    @Override
    public void setVolume(String busAddress, int volume) {
        try {
            mAudioHal.setVolume(busAddress, volume);
        } catch (RemoteException e) {
            Log.e(TAG, "setVolume failed");
        }
    }

    @Override
    public void setVolumeFade(String busAddress, int targetVol, int durationMs) {
        try {
            mAudioHal.setVolumeFade(busAddress, targetVol, durationMs);
        } catch (RemoteException e) {
            Log.e(TAG, "setVolumeFade failed");
        }
    }

    @Override
    public void start(String busAddress, int volume, int speakerChannel) {
        try {
            mAudioHal.start(busAddress, volume, speakerChannel);
        } catch (RemoteException e) {
            Log.e(TAG, "start failed");
        }
    }

    @Override
    public void start(String busAddress, int volume) {
        // Speaker channel 0 is used as the default, so start(addr, 5) is the same as start(addr,
        // 5, 0).
        start(busAddress, volume, 0 /* Default speaker channel */);
    }

    @Override
    public void stop(String busAddress) {
        try {
            mAudioHal.stop(busAddress);
        } catch (RemoteException e) {
            Log.e(TAG, "stop failed");
        }
    }

    @Override
    public void setSpeakerChannel(String busAddress, int speakerChannel) {
        try {
            mAudioHal.setSpeakerChannel(busAddress, speakerChannel);
        } catch (RemoteException e) {
            Log.e(TAG, "setSpeakerChannel failed");
        }
    }

    @Override
    public void setDuckingMode(String busAddress, int duckingMode) {
        try {
            mAudioHal.setDuckingMode(busAddress, duckingMode);
        } catch (RemoteException e) {
            Log.e(TAG, "setDuckingMode failed");
        }
    }

    @Override
    public void setMicMode(int micMode) {
        try {
            mAudioHal.setMicMode(micMode);
        } catch (RemoteException e) {
            Log.e(TAG, "setMicMode failed");
        }
    }

    @Override
    public void setMicVolume(int micVolume) {
        try {
            mAudioHal.setMicVolume(micVolume);
        } catch (RemoteException e) {
            Log.e(TAG, "setMicVolume failed");
        }
    }

    @Override
    public void micStart() {
        try {
            mAudioHal.micStart();
        } catch (RemoteException e) {
            Log.e(TAG, "MicStart failed");
        }
    }

    @Override
    public void micStop() {
        try {
            mAudioHal.micStop();
        } catch (RemoteException e) {
            Log.e(TAG, "MicStop failed");
        }
    }

    @Override
    public void setPowerState(int state) {
        try {
            mAudioHal.setPowerState(state);
        } catch (RemoteException e) {
            Log.e(TAG, "setPowerState failed");
        }
    }

    @Override
    public void setSoundSetting(String setting, int value) {
        try {
            mAudioHal.setSoundSetting(setting, value);
        } catch (RemoteException e) {
            Log.e(TAG, "setSoundSetting failed");
        }
    }

    @Override
    public int getSoundSetting(String setting) {
        try {
            return mAudioHal.getSoundSetting(setting);
        } catch (RemoteException e) {
            Log.e(TAG, "getSoundSetting failed");
            // -1 is the error value the interface documents for this getter.
            return -1;
        }
    }

    @Override
    public void setMute(String busAddress, boolean mute) {
        try {
            mAudioHal.setMute(busAddress, mute);
        } catch (RemoteException e) {
            Log.e(TAG, "setMute failed");
        }
    }

    @Override
    public void setMuteSpeakerChannel(int speakerChannel, boolean mute) {
        try {
            mAudioHal.setMuteSpeakerChannel(speakerChannel, mute);
        } catch (RemoteException e) {
            Log.e(TAG, "setMuteSpeakerChannel failed");
        }
    }

    @Override
    public void setMuteFade(String busAddress, boolean mute, int durationMs) {
        try {
            mAudioHal.setMuteFade(busAddress, mute, durationMs);
        } catch (RemoteException e) {
            Log.e(TAG, "setMuteFade failed");
        }
    }

    @Override
    public String getTuningVersionInfo(String componentName) {
        try {
            return mAudioHal.getTuningVersionInfo(componentName);
        } catch (RemoteException e) {
            Log.e(TAG, "getTuningVersionInfo failed");
            // An empty string is the failure value the interface documents for this getter.
            return "";
        }
    }

    @Override
    public void playBeep(int volume, int beepType) {
        try {
            mAudioHal.playBeep(volume, beepType);
        } catch (RemoteException e) {
            Log.e(TAG, "playBeep failed");
        }
    }

    @Override
    public List<AudioHalStreamInfo> getAudioHalStreamInfos() {
        List<AudioHalStreamInfo> audioHalStreamInfos = new ArrayList<>();
        try {
            // Arrays.asList only wraps the returned array; if the remote call throws, the loop
            // never runs and the method returns an empty list.
            final List<StreamInfo> streamInfos = Arrays.asList(mAudioHal.getStreamInfoList());

            for (StreamInfo streamInfo : streamInfos) {
                // Each HAL StreamInfo maps one to one onto the builder; the builder copies the
                // upstream address list, so the result does not share that list with the AIDL
                // object.
                AudioHalStreamInfo audioHalStreamInfo = new AudioHalStreamInfo.Builder()
                        .setChannelName(streamInfo.channelName)
                        .setId(streamInfo.id)
                        .setType(streamInfo.type)
                        .setUpstreamBusAddresses(streamInfo.upstreamBusAddresses)
                        .setChannelCount(streamInfo.channelCount)
                        .setSamplingRate(streamInfo.samplingRate)
                        .setSinkDeviceBusAddress(streamInfo.sinkDeviceBusAddress)
                        .build();
                audioHalStreamInfos.add(audioHalStreamInfo);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getAudioHalStreamInfos failed");
        }
        return audioHalStreamInfos;
    }

    @Override
    public void linkToDeath(AudioHalDeathRecipient deathRecipient) {
        try {
            // This wrapper, not the caller's recipient, is registered with the binder so
            // binderDied can reconnect before notifying; flags are 0.
            mBinder.linkToDeath(this, 0);
            // The recipient is stored only after registration succeeds, and a failure is rethrown
            // as IllegalStateException, unlike the logged failures elsewhere.
            mDeathRecipient = deathRecipient;
        } catch (RemoteException ex) {
            throw new IllegalStateException("Call to IAudioHal#linkToDeath failed", ex);
        }
    }

    @Override
    public void unlinkToDeath() {
        // Unregisters from the binder currently held, which after a reconnect is the new one
        // rather than the one originally linked.
        mBinder.unlinkToDeath(this, 0);
        mDeathRecipient = null;
    }

    @Override
    public void binderDied() {
        Log.w(TAG, "Oem AudioHAL died. Fetching new handle.");

        // Order matters: the new binder and proxy must be in place before relinking and before the
        // callback runs, or the callback would reach the dead proxy.
        mBinder = AudioHalWrapperAidl.getService();
        mAudioHal = IAudioHal.Stub.asInterface(mBinder);
        // Passing the stored recipient back keeps it registered for the next death of the new
        // binder.
        linkToDeath(mDeathRecipient);

        if (mDeathRecipient != null) {
            mDeathRecipient.serviceDied();
        }
    }
}
