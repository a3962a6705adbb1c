/*
 * Runs a binder service that turns audio mode, mic mode, setting and volume-enforcer requests into
 * calls on a lazily created AudioHalWrapper. It also mirrors platform playback and audio-patch
 * state into OemAudioHalStream client lists, keyed by bus address. The constructor creates the HAL
 * wrapper, builds the stream list and registers the playback and patch listeners. Car managers
 * arrive later through the Car lifecycle listener and reach OemAudioHalStream, VolumeEnforcer and
 * the property manager through updateManager. Playback, volume, mute, power, user-switch and
 * HAL-restart work runs on one handler thread, while binder calls run on the caller's thread and
 * take mImplLock only around callback registration and enforcer bookkeeping. Lifecycle creates the
 * service, publishes it when the feature is declared, forwards boot phases and polls a system
 * property for manual test commands.
 */
package com.drarilix.audio;

import android.app.ActivityManager;
import android.car.Car;
import android.car.hardware.power.CarPowerManager;
import android.car.hardware.property.CarPropertyManager;
import android.car.media.CarAudioManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioManager;
import android.media.AudioPatch;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioPort;
import android.media.AudioPortConfig;
import android.media.AudioSystem;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.annotations.GuardedBy;
import com.android.server.SystemService;
import com.drarilix.audio.hal.AudioHalContants;
import com.drarilix.audio.hal.AudioHalFactory;
import com.drarilix.audio.hal.AudioHalStreamInfo;
import com.drarilix.audio.hal.AudioHalWrapper;
import com.drarilix.audio.test.AudioModePolicyTest;
import com.drarilix.audio.util.LocalEventLog;
import com.drarilix.server.DrarilixSystemService;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import drarilix.audio.AudioModeAttributes;
import drarilix.audio.IOemAudioService;
import drarilix.audio.MicModeAttributes;
import drarilix.audio.OemAudioSettings;
import drarilix.audio.ParcelableMap;
import drarilix.key.DrarilixKeyEventListener;
import drarilix.key.DrarilixKeyManager;
import drarilix.variant.VariantManager;

/**
 * Besides its own fields, the service assigns the stream list, HAL wrapper, AudioManager,
 * CarAudioManager and VolumePolicy to static fields of OemAudioHalStream, so constructing a second
 * instance replaces what the first one published there.
 */
public class OemAudioService extends IOemAudioService.Stub {
    private static final String TAG = OemAudioService.class.getSimpleName();
    private static final int DEFAULT_VOLUME = 45;

    /**
     * Delay in milliseconds that onServiceDied waits on mHandler before rebuilding the active
     * playback client list; that is its only use.
     */
    private static final long RETRY_INTERVAL_MS = 1000;
    private static final int EVENT_LOGGER_QUEUE_SIZE = 100;
    private LocalEventLog mLocalEventLog;

    /**
     * Guards the three callback registries and mVolumeEnforcerClients in the methods that
     * synchronize on it; the audio mode, mic mode and setting paths run without it.
     */
    private Object mImplLock = new Object();

    private final Context mContext;
    private AudioManager mAudioManager;
    private VariantManager mVariantManager;
    
    private Car mCar;
    private CarPowerManager mCarPowerManager;
    private CarAudioManager mCarAudioManager;
    private CarPropertyManager mCarPropertyManager;

    private VolumePolicy mVolumePolicy;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private HandlerThread mSettingsHandlerThread;

    private OemAudioSettingManager mOemAudioSettingManager;

    /**
     * Filled once by initOnHalStart with one stream per HAL stream info. The same list object is
     * handed to VolumeEnforcer and to OemAudioHalStream's static field, so keep this object rather
     * than assigning a new list, or those holders keep the old one.
     */
    private List<OemAudioHalStream>  mOemAudioHalStreams = new ArrayList<>();
    /**
     * Stream descriptions returned by the HAL at start-up; after initOnHalStart only dump reads
     * them.
     */
    private List<AudioHalStreamInfo> mAudioHalStreamInfos;

    /**
     * Created on first use by getOemAudioHalLocked and kept for the life of the service; the HAL
     * death path only replays settings through initOnHalRestart.
     */
    private AudioHalWrapper mOemAudioHal;     // Main Oem Audio Hal

    private PlaybackCallback mPlaybackCallback;
    private VolumeCallback mVolumeCallback;

    private AudioPatchChangeCallback mAudioPatchChangeCallback;

    private OemModeChangeCallbackHandler mOemModeChangeCallbackHandler;
    private OemAudioSettingChangeCallbackHandler mOemAudioSettingChangeCallbackHandler;
    private VolumeEnforcerStatusChangeCallbackHandler mVolumeEnforcerStatusChangeCallbackHandler;

    private OemAudioPropertyManager mOemAudioPropertyManager;

    /**
     * Enforcer type to package name to enforcer instance. Types 0 to 3 select ParkingSafety,
     * RearSleepMode, DrivingSafety and RearTalkMode, and a type's inner map is dropped once its
     * last package is released.
     */
    private Map<Integer, Map<String, VolumeEnforcer>> mVolumeEnforcerClients = new HashMap<>();

    //Settings
    private boolean mMediaMute = false;

    /**
     * Baseline mode restored by releaseAudioMode. mAudioModeAttr starts as this same object, so a
     * first setAudioMode with equal attributes changes nothing.
     */
    private final AudioModeAttributes DEFAULT_AUDIO_MODE_ATTRIBUTE = new AudioModeAttributes.Builder()
            .setAudioMode(AudioModeAttributes.AUDIO_MODE_DEFAULT)
            .build();

    /**
     * Mic counterpart of the default above; releaseMicMode restores it and maps it through
     * MicModePolicy again.
     */
    private final MicModeAttributes DEFAULT_MIC_MODE_ATTRIBUTE = new MicModeAttributes.Builder()
            .setMicMode(MicModeAttributes.MIC_MODE_DEFAULT)
            .build();
    private AudioModeAttributes mAudioModeAttr = DEFAULT_AUDIO_MODE_ATTRIBUTE;
    private MicModeAttributes mMicModeAttr = DEFAULT_MIC_MODE_ATTRIBUTE;
    /**
     * Reference value for client extras: onPlaybackConfigChanged attaches an extra to a client
     * only when the extra differs from this one.
     */
    private final AudioClientInfoExtra DEFAULT_AUDIO_CLIENT_INFO_EXTRA = new AudioClientInfoExtra.Builder().build();
    
    /**
     * Last user seen; onUserChanged compares against it so a repeated broadcast for the same user
     * does not notify the helpers again.
     */
    private int mCurrentUserId;

    /**
     * Stays AMP_TYPE_UNKNOWN (0) until initOnBootPhase reaches PHASE_SYSTEM_SERVICES_READY.
     * AudioModePolicy.getSourceId and OemAudioServiceParameter both read it, so mode requests
     * before that phase see 0.
     */
    private int mAmpType;
    private static final int AMP_TYPE_UNKNOWN = 0;
    private static final int AMP_TYPE_INTERNAL = 1;
    private static final int AMP_TYPE_EXTERNAL = 2;

    private final OemAudioBroadcastReceiver mOemAudioBroadcastReceiver;

    /**
     * Created at PHASE_SYSTEM_SERVICES_READY so the mute key reaches mDrarilixKeyEventListener.
     */
    private DrarilixKeyManager mDrarilixKeyManager;

    /**
     * Setup order matters. The parameter singleton comes first, then the AudioManager share, then
     * the handler thread, because initOnHalStart registers the playback callback on mHandler and
     * the broadcast receiver registers on it as well.
     */
    public OemAudioService(Context context) {
        // Replaces any earlier singleton, so OemAudioServiceParameter.getInstance refers to the
        // most recently constructed service.
        OemAudioServiceParameter.createInstance(this);

        mLocalEventLog = new LocalEventLog(TAG, EVENT_LOGGER_QUEUE_SIZE);
        mLocalEventLog.d("OemAudioService started");

        // Seeds the user baseline from the current foreground user, so onUserChanged ignores a
        // later ACTION_USER_SWITCHED for that same user.
        mCurrentUserId = ActivityManager.getCurrentUser();

        mContext = context;

        mAudioManager = mContext.getSystemService(AudioManager.class);
        // OemAudioHalStream gets its AudioManager before initOnHalStart builds the streams and
        // their patches.
        updateManager(AudioManager.class, mAudioManager);

        mHandlerThread = new HandlerThread("OemAudioServiceHandler");
        mHandlerThread.start();
        // This looper serializes playback callbacks, car-manager setup, power and volume handling,
        // user switches and HAL-restart replays, so those paths do not interleave with one
        // another.
        mHandler = new Handler(mHandlerThread.getLooper());

        mOemModeChangeCallbackHandler = new OemModeChangeCallbackHandler();
        mOemAudioSettingChangeCallbackHandler = new OemAudioSettingChangeCallbackHandler();
        mVolumeEnforcerStatusChangeCallbackHandler = new VolumeEnforcerStatusChangeCallbackHandler();
        mOemAudioPropertyManager = OemAudioPropertyManager.getInstance(context);
        // Needs mAudioManager, mHandler and the callback handlers above to be set already. It also
        // creates mOemAudioSettingManager, which later methods use without a null check.
        initOnHalStart();

        mOemAudioBroadcastReceiver = new OemAudioBroadcastReceiver(context);
    }

    /**
     * Lifecycle calls this for every boot phase, but only two phases do anything. Calling either
     * of them twice would create a second key manager or a second Car connection.
     */
    public void initOnBootPhase(int phase) {
        if (phase == SystemService.PHASE_SYSTEM_SERVICES_READY) {
            mVariantManager = VariantManager.getInstance(mContext);
            // Any variant value other than exactly "INTERNAL_AMP" counts as external, so after
            // this line mAmpType is 1 or 2, never 0.
            mAmpType = mVariantManager.getVariantValue("EOL.AMP_TYPE").equals("INTERNAL_AMP") ? AMP_TYPE_INTERNAL : AMP_TYPE_EXTERNAL;
            mDrarilixKeyManager = new DrarilixKeyManager(mContext);
            mDrarilixKeyManager.registerDrarilixKeyEventListener(mDrarilixKeyEventListener);
        } else if (phase == SystemService.PHASE_THIRD_PARTY_APPS_CAN_START) {
            // With CAR_WAIT_TIMEOUT_DO_NOT_WAIT the call returns at once; the car managers are
            // fetched later, when mCarServiceLifecycleListener reports ready.
            mCar = Car.createCar(mContext, null, Car.CAR_WAIT_TIMEOUT_DO_NOT_WAIT, mCarServiceLifecycleListener);
        }
    }

    /**
     * Toggles the mute of the media volume group when the mute key is pressed; the
     * onGroupMuteChanged callback that follows is what pushes the new state to the HAL.
     */
    private DrarilixKeyEventListener mDrarilixKeyEventListener = new DrarilixKeyEventListener() {
        @Override
        public void onKeyEventStarted(KeyEvent event) {
            // Only ACTION_DOWN is handled, so one press toggles once rather than once on key down
            // and again on key up. Nothing happens while the car audio manager cannot be obtained.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MUTE && event.getAction() == KeyEvent.ACTION_DOWN
                    && getCarAudioManager() != null) {
              
                int volumeGroupId = getCarAudioManager().getVolumeGroupIdForUsage(AudioAttributes.USAGE_MEDIA);
                boolean isMuted = getCarAudioManager().isVolumeGroupMuted(CarAudioManager.PRIMARY_AUDIO_ZONE, volumeGroupId);

                // Example: the media group is muted, so isMuted is true and the group is unmuted
                // with the volume UI shown.
                getCarAudioManager().setVolumeGroupMute(CarAudioManager.PRIMARY_AUDIO_ZONE, volumeGroupId, !isMuted, AudioManager.FLAG_SHOW_UI);
            }
        }
    };

    /**
     * Writes the volume policy, the clients of each stream, the HAL stream infos, the event log,
     * the settings, the enforcer registrations, the amp type and the property manager state, in
     * that order.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw,
            String[] args) {
        mVolumePolicy.dump(pw);
        mPlaybackCallback.dump(pw);

        pw.println("mAudioHalStreamInfos : "); 
        for (AudioHalStreamInfo audioHalStreamInfo : mAudioHalStreamInfos) {
            pw.println(audioHalStreamInfo.toString());
        }
        pw.println("LocalEventLog :");
        mLocalEventLog.dump(pw);

        mOemAudioSettingManager.dump(pw);
        pw.println("Volume Enforcer Clients:");
        for (Map.Entry<Integer, Map<String, VolumeEnforcer>> enforcerEntry : mVolumeEnforcerClients.entrySet()) {
            Integer volumeEnforcerKey = enforcerEntry.getKey();
            Map<String, VolumeEnforcer> packageEnforcerMap = enforcerEntry.getValue();
    
            pw.println("  Volume Enforcer " + volumeEnforcerKey + ":");
            for (Map.Entry<String, VolumeEnforcer> packageEntry : packageEnforcerMap.entrySet()) {
                String packageName = packageEntry.getKey();
                VolumeEnforcer enforcer = packageEntry.getValue();
                // For each package only the enforcer's class name is printed, not its internal
                // state.
                pw.println("    Package: " + packageName + ", Enforcer: " + enforcer.getClass().getSimpleName());
            }
        }
        pw.println("Amp Type : " + mAmpType);

        mOemAudioPropertyManager.dump(pw);
    }


    /**
     * Builds the OemAudioHalStream list from the HAL's stream descriptions, publishes it to the
     * helper classes and starts listening for playback and patch changes.
     */
    private void initOnHalStart() {
        mAudioHalStreamInfos = getOemAudioHalLocked().getAudioHalStreamInfos();

        for (AudioHalStreamInfo halStreamInfo : mAudioHalStreamInfos) {

            // Only the beep output stream gets its own handler; every other stream is created with
            // useOwnHandler false.
            boolean useOwnHandler =
                    halStreamInfo.getType() == AudioHalContants.OEM_AUDIO_STREAM_TYPE_OUT_BEEP;

            mOemAudioHalStreams.add(new OemAudioHalStream(
                halStreamInfo.getChannelName(),
                halStreamInfo.getType(),
                halStreamInfo.getUpstreamBusAddresses(),
                halStreamInfo.getSinkDeviceBusAddress(),
                useOwnHandler)
            );
        }

        //set static variables on regarding class   
        VolumeEnforcer.setOemAudioHalStreams(mOemAudioHalStreams);
        // The static list is assigned before createOemAudioHalStreamPatches runs, so that step
        // works on the streams just built.
        OemAudioHalStream.mOemAudioHalStreams = mOemAudioHalStreams;
        OemAudioHalStream.createOemAudioHalStreamPatches();

        // The null checks reuse a callback object that already exists instead of creating a second
        // one.
        if (mPlaybackCallback == null) {
            mPlaybackCallback = new PlaybackCallback();
        }

        if (mAudioPatchChangeCallback == null) {
            mAudioPatchChangeCallback = new AudioPatchChangeCallback();
        }

        if (mAudioManager != null) {
            // Playback callbacks are delivered on mHandler; the port update listener is registered
            // without a handler.
            mAudioManager.registerAudioPlaybackCallback(mPlaybackCallback, mHandler);
            mAudioManager.registerAudioPortUpdateListener(mAudioPatchChangeCallback);
        }

        // The settings manager is bound to the same HAL wrapper; initOnHalRestart and every
        // setting API depend on it being set here.
        mOemAudioSettingManager = OemAudioSettingManager.getInstance(mContext, getOemAudioHalLocked());
    }

    /**
     * Runs on mHandler 100 ms after the HAL dies and sends every stored setting to the HAL again
     * through the settings manager.
     */
    private void initOnHalRestart() {
        mOemAudioSettingManager.updateAllSettingsHal();
    }

    /**
     * Update the manager instance shared with the helper classes. Some managers are not initialized in the constructor
     * because they are not available yet; their instance is set here once they are initialized.
     * @param clazz Class of Manager to be updated.
     * @param valueToUpdate Instance of Manager to be updated.
     */
    private <T> void updateManager(Class<T> clazz, T valueToUpdate) {
        // Dispatch is by exact class identity, and a class not listed here is ignored.
        // CarAudioManager is shared with both OemAudioHalStream and VolumeEnforcer, while
        // CarPropertyManager goes only to the property manager.
        if (clazz == AudioManager.class ) {
            OemAudioHalStream.mAudioManager = (AudioManager) valueToUpdate;
        } else if (clazz == CarAudioManager.class) {
            OemAudioHalStream.mCarAudioManager = (CarAudioManager) valueToUpdate;
            VolumeEnforcer.setCarAudioManager((CarAudioManager) valueToUpdate);
        } else if (clazz == AudioHalWrapper.class) {
            OemAudioHalStream.mOemAudioHal = (AudioHalWrapper) valueToUpdate;
        } else if (clazz == VolumePolicy.class) {
            OemAudioHalStream.mVolumePolicy = (VolumePolicy) valueToUpdate;
        } else if (clazz == CarPropertyManager.class) {
            mOemAudioPropertyManager.setCarPropertyManager((CarPropertyManager) valueToUpdate);
        }
    }

    /**
     * Listener for the asynchronous Car connection. A not-ready notification is only logged and
     * leaves the managers fetched earlier in place.
     */
    private final Car.CarServiceLifecycleListener mCarServiceLifecycleListener = new Car.CarServiceLifecycleListener() {
        @Override
        public void onLifecycleChanged(Car car, boolean ready) {
            if (ready) {
                // Manager setup runs on mHandler, so it is ordered with the volume, power and
                // playback work that reads these fields.
                mHandler.post(() -> {
                    mCarPowerManager = (CarPowerManager) car.getCarManager(Car.POWER_SERVICE);
                    mCarAudioManager = (CarAudioManager) car.getCarManager(Car.AUDIO_SERVICE);
                    mCarPropertyManager = (CarPropertyManager) car.getCarManager(Car.PROPERTY_SERVICE);
                    // The CarAudioManager is shared before VolumePolicy is built, so the helper
                    // classes already hold it when the new policy is pushed to them.
                    updateManager(CarAudioManager.class, mCarAudioManager);
                    updateManager(CarPropertyManager.class, mCarPropertyManager);

                    // A new VolumePolicy is created on every ready notification and handed to
                    // OemAudioHalStream through updateManager.
                    mVolumePolicy = new VolumePolicy(mCarAudioManager);
                    updateManager(VolumePolicy.class, mVolumePolicy);
                    // The volume callback object is created once and reused if the car service
                    // reports ready again.
                    if (mVolumeCallback == null) {
                        mVolumeCallback = new VolumeCallback();
                    }

                    // The executor posts each power callback onto mHandler, so onStateChanged runs
                    // on that thread and its one-second sleep holds up every other task queued
                    // there.
                    mCarPowerManager.setListenerWithCompletion(command -> mHandler.post(command), mCarPowerStateListenerWithCompletion);
                    // Registered after mVolumePolicy exists, because onGroupMuteChanged reads it.
                    mCarAudioManager.registerCarVolumeCallback(mVolumeCallback);
                });
            }

            mLocalEventLog.d("CarService is " + (ready ? "ready." : "not ready."));
        }
    };

    /**
     * Forwards each power state to the HAL, then completes the future in every branch whenever one
     * is given.
     */
    private final CarPowerManager.CarPowerStateListenerWithCompletion mCarPowerStateListenerWithCompletion = 
        new CarPowerManager.CarPowerStateListenerWithCompletion() {
        @Override
        public void onStateChanged(int state, CarPowerManager.CompletablePowerStateChangeFuture future) {
            getOemAudioHalLocked().setPowerState(state);
            
            if (state == CarPowerManager.STATE_PRE_SHUTDOWN_PREPARE) {

                // Before shutdown the media bus is faded to mute over 800 ms.
                getOemAudioHalLocked().setMuteFade(mVolumePolicy.getBusAddressForUsage(AudioAttributes.USAGE_MEDIA), true, 800);

                try {
                    Log.d(TAG, "Sleeping for 1 second...");
                    // The 1000 ms wait outlasts the 800 ms fade, and the future is completed only
                    // afterwards. Because completion sits in finally, an interrupted sleep still
                    // completes it.
                    Thread.sleep(1000); // 1초 대기
                    Log.d(TAG, "future.complete()");
                } catch (InterruptedException e) {
                    Log.e(TAG, "Fade mute sleep interrupted");
                } finally{
                    if (future != null) {
                        future.complete();
                    }
                }
                return;
            } else if ( state == CarPowerManager.STATE_ON) {

                // On STATE_ON the media bus is unmuted only when neither the car media group nor
                // mMediaMute reports a mute. Example: the user muted media before sleep, so
                // mMediaMute is true and the bus stays muted.
                if (getCarAudioManager() != null) {
                    int volumeGroupId = getCarAudioManager().getVolumeGroupIdForUsage(AudioAttributes.USAGE_MEDIA);
                    boolean isMuted = getCarAudioManager().isVolumeGroupMuted(CarAudioManager.PRIMARY_AUDIO_ZONE, volumeGroupId);
    
                    if (!isMuted && !mMediaMute) {
                        Log.d(TAG, "Unmute by power state : ");
                        getOemAudioHalLocked().setMute(mVolumePolicy.getBusAddressForUsage(AudioAttributes.USAGE_MEDIA), false);
                    }
                }
                if (future != null) {
                    future.complete();
                }
            }
            else {
                // Every other state only completes the future after the HAL has been told the
                // state.
                if (future != null) {
                    future.complete();
                }
            }
            
        }
    };

    /**
     * Creates the HAL wrapper on the first call, links the death recipient to it and shares it
     * with OemAudioHalStream; later calls return the same instance.
     */
    @GuardedBy("mImplLock")
    private AudioHalWrapper getOemAudioHalLocked() {
        if (mOemAudioHal == null) {
            mOemAudioHal = AudioHalFactory.newAudioHal();
            mOemAudioHal.linkToDeath(mDeathRecipient);
            updateManager(AudioHalWrapper.class, mOemAudioHal);
        } 
        return mOemAudioHal;
    }

    /**
     * Returns the cached manager, or tries to fetch it from mCar. Before mCar is created that call
     * throws NullPointerException, which is a RuntimeException, so the method logs and returns
     * null, and callers must check for null.
     */
    private CarAudioManager getCarAudioManager() {
        if (mCarAudioManager == null) {
            try {
                mCarAudioManager = (CarAudioManager) mCar.getCarManager(Car.AUDIO_SERVICE);
                updateManager(CarAudioManager.class, mCarAudioManager);
            } catch (RuntimeException e) {
                mLocalEventLog.d("CarService is not initialized yet");
            }
        }
        return mCarAudioManager;
    }

    /**
     * Applies a new audio mode. Attributes equal to the current ones are ignored; otherwise a copy
     * is stored, the HAL gets the mode together with a source id from AudioModePolicy, and
     * listeners are told.
     */
    @Override
    public void setAudioMode(AudioModeAttributes ama) {
        if (ama.equals(mAudioModeAttr)) {
            return;
        }

        mAudioModeAttr = new AudioModeAttributes.Builder(ama).build();
        // The source id depends on mAmpType, so the same attributes can map to different ids on
        // internal and external amplifier variants.
        int sourceId = AudioModePolicy.getSourceId(ama, mAmpType);
        getOemAudioHalLocked().setAudioMode(ama.getAudioMode(), sourceId);

        // Only the log is skipped for a zero source id; the HAL call above receives the id either
        // way.
        if (sourceId != 0) {
            Log.d(TAG, "setAudioMode with setSourceId : " + sourceId );
        }

        callbackAudioModeChange(ama);  
    }

    private void callbackAudioModeChange(AudioModeAttributes ama) {
        mOemModeChangeCallbackHandler.onAudioModeChange(ama);
    }

    /**
     * Only attributes equal to the current ones release the mode; any others leave it unchanged.
     * On release the HAL gets the default mode with source id -1 instead of an id computed by
     * AudioModePolicy.
     */
    @Override
    public void releaseAudioMode(AudioModeAttributes ama) {
        if (ama.equals(mAudioModeAttr)) {

            Log.d(TAG, "releaseAudioMode with restore default mode. Default Attr : " + DEFAULT_AUDIO_MODE_ATTRIBUTE.toString());
            mAudioModeAttr =  DEFAULT_AUDIO_MODE_ATTRIBUTE;
            getOemAudioHalLocked().setAudioMode(DEFAULT_AUDIO_MODE_ATTRIBUTE.getAudioMode(), -1);

            callbackAudioModeChange(DEFAULT_AUDIO_MODE_ATTRIBUTE);

        } else {
            Log.d(TAG, "releaseAudioMode. Already have other AudioModeAttributes. Current Attr : " + mAudioModeAttr.toString());
        }
    }

    /**
     * Returns a new object built from the stored attributes, so callers never receive the stored
     * instance itself.
     */
    @Override
    public AudioModeAttributes getAudioMode() {
        return new AudioModeAttributes.Builder(mAudioModeAttr).build();
    }

    /**
     * Follows the same pattern as setAudioMode: equal attributes are ignored; otherwise the HAL
     * gets the DSP mic mode that MicModePolicy maps, and listeners are told. The caller's object
     * is stored as it is, not rebuilt.
     */
    @Override
    public void setMicMode(MicModeAttributes mma) {
        Log.d(TAG, "setMicMode : " + mma.toString());

        if (mMicModeAttr.equals(mma)) {
            return;
        }
        mMicModeAttr = mma;
        int mdspMode = MicModePolicy.getdspMicMode(mma);
        getOemAudioHalLocked().setMicMode(mdspMode);
        
        callbackMicModeChange(mMicModeAttr);
    }

    private void callbackMicModeChange(MicModeAttributes mma) {
        mOemModeChangeCallbackHandler.onMicModeChange(mma);
    }

    /**
     * Release succeeds only for attributes equal to the current ones. The default is then mapped
     * through MicModePolicy again so the HAL receives its DSP mode.
     */
    @Override
    public void releaseMicMode(MicModeAttributes mma) {
        Log.d(TAG, "releaseMicMode : " + mma.toString());

        if (mMicModeAttr.equals(mma)) {
            Log.d(TAG, "releaseMicMode with restore default mode. Default Attr : " + DEFAULT_MIC_MODE_ATTRIBUTE.toString());
            mMicModeAttr =  DEFAULT_MIC_MODE_ATTRIBUTE;
            int mdspMode = MicModePolicy.getdspMicMode(mMicModeAttr);
            getOemAudioHalLocked().setMicMode(mdspMode);
            
            callbackMicModeChange(DEFAULT_MIC_MODE_ATTRIBUTE);
        } else {
            Log.d(TAG, "releaseMicMode. Already have other MicModeAttributes. Current Attr : " + mMicModeAttr.toString());
        }
    }

    @Override
    public MicModeAttributes getMicMode() {
        return new MicModeAttributes.Builder(mMicModeAttr).build();
    }

    /**
     * Registration and removal for all three callback kinds take mImplLock. Mode and setting
     * notifications are sent without the lock, while enforcer status notifications are sent from
     * inside it.
     */
    @Override
    public void registerOemModeChangeCallback(IBinder binder) {
        synchronized (mImplLock) {
            mOemModeChangeCallbackHandler.registerCallback(binder);
        }
    }

    @Override
    public void unregisterOemModeChangeCallback(IBinder binder) {
        synchronized (mImplLock) {
            mOemModeChangeCallbackHandler.unregisterCallback(binder);
        }
    }

    @Override
    public void registerOemAudioSettingChangeCallback(IBinder binder) {
        synchronized (mImplLock) {
            mOemAudioSettingChangeCallbackHandler.registerCallback(binder);
        }
    }

    @Override
    public void unregisterOemAudioSettingChangeCallback(IBinder binder) {
        synchronized (mImplLock) {
            mOemAudioSettingChangeCallbackHandler.unregisterCallback(binder);
        }
    }

    @Override
    public void registerVolumeEnforcerStatusChangeCallback(IBinder binder) {
        synchronized (mImplLock) {
            mVolumeEnforcerStatusChangeCallbackHandler.registerCallback(binder);
        }
    }

    @Override
    public void unregisterVolumeEnforcerStatusChangeCallback(IBinder binder) {
        synchronized (mImplLock) {
            mVolumeEnforcerStatusChangeCallbackHandler.unregisterCallback(binder);
        }
    }
    
    /**
     * Remote listeners are told first, then the service reacts to the change itself.
     */
    private void callbackOemAudioSettingChange(String settingName) {
        mOemAudioSettingChangeCallbackHandler.onAudioSettingChanged(settingName);
        handleOemAudioSettingChangeInternal(settingName);
    }

    /**
     * Only NAVI_PRIORITY_MODE has an internal reaction. On mHandler, the newest
     * navigation-guidance client on the navigation bus is passed to halStream.start again; with no
     * such client nothing happens.
     */
    private void handleOemAudioSettingChangeInternal(String settingName) {
        mHandler.post(() -> {
            if (settingName.equals(OemAudioSettings.NAVI_PRIORITY_MODE.name())) {
                int usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
                String busAddress = mVolumePolicy.getBusAddressForUsage(usage);
                OemAudioHalStream halStream = getHalStreamByBusAddress(busAddress);
                AudioClientInfo client = halStream.getLatestAddedClientByUsage(usage);

                if (client != null) {
                    halStream.start(client);
                }
            }
        });
    }

    /**
     * Parses a string value for a named setting and stores it only when it differs from the
     * current value, which is also the only case that notifies listeners.
     */
    @Override
    public void setAudioSetting(String settingName, String value) {

        // The name is upper-cased before the enum lookup, so "navi_priority_mode" resolves to
        // NAVI_PRIORITY_MODE; an unknown name throws IllegalArgumentException back to the caller.
        OemAudioSettings setting = OemAudioSettings.valueOf(settingName.toUpperCase());

        Object settingValue = null;
       
        Class<?> settingValueType = setting.getValueType();

        if(settingValueType.equals(Integer.class)) {
            // Integer values go through parseInt, so "12" becomes 12 and a non-numeric value
            // throws NumberFormatException.
            settingValue = Integer.parseInt(value);
        }
        else if (Enum.class.isAssignableFrom(settingValueType)) {
            @SuppressWarnings("unchecked")
            Class<Enum> enumType = (Class<Enum>) settingValueType;
            // Enum values are looked up by exact constant name; unlike the setting name, the value
            // is not upper-cased first.
            settingValue = Enum.valueOf(enumType, value);   
        }
        else {
            // A setting whose value type is neither Integer nor an enum is ignored without any
            // error.
            return;
        }

        Object currentSetting = mOemAudioSettingManager.getAudioSetting(setting);
        // Objects.equals compares boxed integers and enum constants by value and accepts a null
        // current setting.
        if (!Objects.equals(currentSetting, settingValue)) {
            mOemAudioSettingManager.setAudioSetting(setting, settingValue);
            callbackOemAudioSettingChange(setting.name());
        }
    }

    @Override
    public String getAudioSetting(String settingName) {
        OemAudioSettings setting = OemAudioSettings.valueOf(settingName.toUpperCase());

        // Uses the same upper-cased lookup as setAudioSetting, so an unknown name throws here as
        // well.
        return mOemAudioSettingManager.getAudioSetting(setting).toString();
    }

    @Override
    public boolean isAudioSettingAvailable(String settingName){
        OemAudioSettings setting = OemAudioSettings.valueOf(settingName.toUpperCase());
        return mOemAudioSettingManager.isAvailable(setting);
    }

    @Override
    public void setMasterDuckingMode(int duckingMode) {
    }

    @Override
    public int getMasterDuckingMode() {
        return 0;
    }

    @Override
    public void setDuckingMode(int audioSessionId, int duckingMode) {
    }

    @Override
    public int getDuckingMode(int audioSessionId) {
        return 0;
    }

    @Override
    public void setSpeakerChannel(int audioSessionId, int channel) {
    }

    @Override
    public int getSpeakerChannel(int audioSessionId) {
        return 0;
    }

    private void callbackVolumeEnforcerStatusChange(int type, boolean on) {
        Log.d(TAG, "callbackVolumeEnforcerStatusChange(). volumeEnforcer:" + type + ", on:" + on);
        mVolumeEnforcerStatusChangeCallbackHandler.onVolumeEnforcerStatusChanged(type, on);
    }

    /**
     * Starts a volume enforcer for a package after checking the car volume permission. Type
     * numbers map to classes in the lambda below, and getCurrentEnabledVolumeEnforcers reports the
     * same numbering.
     */
    @Override
    public void setVolumeEnforcer(String packageName, int volumeEnforcerType) { 
        mContext.enforceCallingOrSelfPermission(Car.PERMISSION_CAR_CONTROL_AUDIO_VOLUME, "setVolumeEnforcer");
        synchronized (mImplLock) {
            Log.d(TAG, "setVolumeEnforcer(). packageName : " + packageName + ", volumeEnforcer : " + volumeEnforcerType);
            // A repeated call for the same type and package reuses the existing enforcer and
            // starts it again. For a type outside 0 to 3 the lambda returns null, so
            // computeIfAbsent stores no enforcer and the lookup below finds none.
            mVolumeEnforcerClients
            .computeIfAbsent(volumeEnforcerType, k -> new HashMap<>())
            .computeIfAbsent(packageName, k -> {
                if (volumeEnforcerType == 0) {
                    return new ParkingSafety();
                } else if (volumeEnforcerType == 1) {
                    return new RearSleepMode(mOemAudioSettingManager);
                } else if (volumeEnforcerType == 2) {
                    return new DrivingSafety();
                } else if (volumeEnforcerType == 3) {
                    return new RearTalkMode(mOemAudioSettingManager);
                } else {
                    return null;
                }
            });

            VolumeEnforcer volumeEnforcer = mVolumeEnforcerClients.get(volumeEnforcerType).get(packageName);
            if (volumeEnforcer != null) {
                // Checked before start, so the "on" callback fires only when hasActiveInstances
                // reported false for that class. Example: if package A's ParkingSafety is active
                // when package B asks for one, no second (0, true) callback is sent.
                boolean callbackNeeded = !VolumeEnforcer.hasActiveInstances(volumeEnforcer.getClass());
                volumeEnforcer.start();
                if (callbackNeeded) {
                    callbackVolumeEnforcerStatusChange(volumeEnforcerType, true);
                }
            }
        }
    }

    /**
     * Removes and stops the package's enforcer and drops the type's map once it is empty. The
     * "off" callback is sent only when no instance of that class is still active; an unknown
     * package or type changes nothing.
     */
    @Override
    public void releaseVolumeEnforcer(String packageName, int volumeEnforcerType) {
        mContext.enforceCallingOrSelfPermission(Car.PERMISSION_CAR_CONTROL_AUDIO_VOLUME, "releaseVolumeEnforcer");
        synchronized (mImplLock) {
            Map<String, VolumeEnforcer> volumeEnforcerMap = mVolumeEnforcerClients.get(volumeEnforcerType);
            if (volumeEnforcerMap != null) {
                VolumeEnforcer volumeEnforcer = volumeEnforcerMap.remove(packageName);
                if (volumeEnforcerMap.isEmpty()) {
                    mVolumeEnforcerClients.remove(volumeEnforcerType);
                }
                if (volumeEnforcer != null) {
                    volumeEnforcer.stop();
                    if (!VolumeEnforcer.hasActiveInstances(volumeEnforcer.getClass())) {
                        callbackVolumeEnforcerStatusChange(volumeEnforcerType, false);
                    }
                }
            }
        }
    }

    /**
     * Reports types from the active state of each enforcer class, not from mVolumeEnforcerClients;
     * the numbers 0 to 3 must match those used in setVolumeEnforcer.
     */
    @Override
    public int[] getCurrentEnabledVolumeEnforcers() {
        synchronized(mImplLock) {
            List<Integer> enabledEnforcersType = new ArrayList<>();
            if (VolumeEnforcer.hasActiveInstances(ParkingSafety.class)) {
                enabledEnforcersType.add(0);
            }
            if (VolumeEnforcer.hasActiveInstances(RearSleepMode.class)) {
                enabledEnforcersType.add(1);
            }
            if (VolumeEnforcer.hasActiveInstances(DrivingSafety.class)) {
                enabledEnforcersType.add(2);
            }
            if (VolumeEnforcer.hasActiveInstances(RearTalkMode.class)) {
                enabledEnforcersType.add(3);
            }
            return enabledEnforcersType.stream().mapToInt(Integer::intValue).toArray();
        }
    }



    /**
     * When the HAL process dies, settings are sent again 100 ms later on mHandler through
     * initOnHalRestart.
     */
    private AudioHalWrapper.AudioHalDeathRecipient mDeathRecipient = new AudioHalWrapper.AudioHalDeathRecipient() {
        @Override
        public void serviceDied() {
            mLocalEventLog.e("OemAudioHal service died");

            mHandler.postDelayed(() -> {
                initOnHalRestart();
            }, 100);
        }
    };

    /**
     * Scans every usage constant from VolumePolicy and returns the first one whose primary-zone
     * output device has the given address. With no CarAudioManager yet, or no match, it returns
     * USAGE_UNKNOWN. It reads the field directly, so it never triggers the lazy fetch in
     * getCarAudioManager.
     */
    private int getUsageForBusAddress(String busAddress) {
        if (mCarAudioManager != null) {
            for (int usage : VolumePolicy.getAllUsageConstants()) {
                AudioDeviceInfo deviceInfo = mCarAudioManager.getOutputDeviceForUsage(CarAudioManager.PRIMARY_AUDIO_ZONE, usage);
                if (deviceInfo != null && deviceInfo.getAddress().equals(busAddress)) {
                    return usage;
                }
            }
        }
        Log.e(TAG, "getUsageForBusAddress() return USAGE_UNKNOWN. Cannot get usage for bus address : " + busAddress);
        return AudioAttributes.USAGE_UNKNOWN;
    }

    /**
     * Collects tuning versions: the audio and hands-free entries come from the HAL, while VR_TUNE
     * and ICC_TUNE are fixed literals returned as written.
     */
    @Override
    public ParcelableMap getTuningVersionMap() {
        Map<String, String> tuningVersionMap = new HashMap<>();
        tuningVersionMap.put("AUDIO_TUNE", getOemAudioHalLocked().getTuningVersionInfo("AUDIO_DSP_AUDIO"));
        tuningVersionMap.put("HF_TUNE", getOemAudioHalLocked().getTuningVersionInfo("AUDIO_DSP_HF"));
        tuningVersionMap.put("VR_TUNE", "SW.VR.000.231227_FAKE");
        tuningVersionMap.put("ICC_TUNE", "SW.ICC.000.231227_FAKE");
        return new ParcelableMap(tuningVersionMap);
    }

    /**
     * The helpers hear about a user change only when the id differs from the last one; the stored
     * id is updated in every case.
     */
    private void onUserChanged(int userId) {
        if (mCurrentUserId != userId) {
            VolumeEnforcer.onUserChanged(userId);

            mOemAudioSettingManager.onUserChanged(userId);
        }
        mCurrentUserId = userId;
    }

    private OemAudioHalStream getHalStreamByBusAddress(String sinkDeviceBusAddress) {
        return OemAudioHalStream.getHalStreamByBusAddress(sinkDeviceBusAddress);
    }

    /**
     * Mirrors input-bus audio patches into the HAL streams as routing clients. Each update carries
     * the full patch list, so clients are added for the patches present and removed for those
     * absent.
     */
    private class AudioPatchChangeCallback implements AudioManager.OnAudioPortUpdateListener {

        @Override
        public void onAudioPatchListUpdate(AudioPatch[] patchList) {
            // Without a CarAudioManager no usage or volume group can be resolved, so the whole
            // update is skipped, including the removals.
            if (getCarAudioManager() == null) {
                return;
            }

            Set<String> currentActiveBusAdresses = new HashSet<>();

            for (AudioPatch patch : patchList) {

                AudioPortConfig[] sources = patch.sources();

                // Only the first source of each patch is inspected, and only when it is a device
                // port.
                if (sources.length > 0 && sources[0].port() instanceof AudioDevicePort) {
                    AudioDevicePort sourcePort = (AudioDevicePort) sources[0].port();

                    
                    // Only bus input devices with a non-empty address count as active; every other
                    // patch is ignored.
                    if (sourcePort.type() == AudioSystem.DEVICE_IN_BUS && !TextUtils.isEmpty(sourcePort.address())) {
                        String busAddress = sourcePort.address();
                        currentActiveBusAdresses.add(busAddress);

                        // Only the first stream that contains the bus address gets the patch client
                        for (OemAudioHalStream halStream : mOemAudioHalStreams) {
                            if (halStream.containsBusAddress(busAddress)) {
                                
                                // The usage comes from the stream's sink bus, not from the patch.
                                // If that sink maps to no usage, USAGE_UNKNOWN is used and its
                                // group id is looked up.
                                int usage = getUsageForBusAddress(halStream.getSinkDeviceBusAddress());
                                int groupId = getCarAudioManager().getVolumeGroupIdForUsage(usage);

                                // Routing clients use player id 0 with this process's pid and uid.
                                AudioClientInfo patchClient = new AudioClientInfo(
                                    0,
                                    android.os.Process.myPid(),
                                    android.os.Process.myUid(),
                                    usage,
                                    busAddress,
                                    groupId,
                                    AudioClientInfo.StreamType.STREAM_PATCH_FOR_ROUTING
                                );

                                halStream.addClientInfo(patchClient);
                                break;
                            }
                        }
                    }
                }
            }

            /// Process for removed AudioPatch ///
            for (OemAudioHalStream halStream : mOemAudioHalStreams) {
                // Check if the busAddress of the halStream is no longer valid
                for (String busAddress : halStream.getUpstreamBusAddresses()) {

                    // An upstream address absent from this update means its patch has gone, so
                    // that stream's routing clients on the address are removed; playback clients
                    // on the same address are left in place.
                    if (!currentActiveBusAdresses.contains(busAddress)) {

                        // Iterates over a copy of the client list so removeClientInfo can change
                        // the stream's list during the loop.
                        for (AudioClientInfo clientInfo : new ArrayList<>(halStream.getClientInfos())) {
                            if (clientInfo.getStreamType() == AudioClientInfo.StreamType.STREAM_PATCH_FOR_ROUTING
                                    && clientInfo.getBusAddress().equals(busAddress)) {
                                halStream.removeClientInfo(clientInfo);
                            }
                        }
                    }
                }
            }
            ////////////////////////////////////
        }

        @Override
        public void onAudioPortListUpdate(AudioPort[] portList) {
            // do nothing
        }
        
        /**
         * After audioserver dies, waits RETRY_INTERVAL_MS on mHandler, then drops stream clients
         * that no longer appear among the active playback configurations.
         */
        @Override
        public void onServiceDied() {

            mLocalEventLog.w("audioserver died.");

            mHandler.postDelayed(() -> {

                // 1. Collect all currently active AudioClientInfo instances
                List<AudioClientInfo> activeClientInfos = new ArrayList<>();

                for (AudioPlaybackConfiguration config : mAudioManager.getActivePlaybackConfigurations()) {
                    AudioDeviceInfo deviceInfo = config.getAudioDeviceInfo();

                    if (deviceInfo != null) {
                        String busAddress = deviceInfo.getAddress();
                        int volumeGroupId = 0;

                        if (getCarAudioManager() != null) {
                            volumeGroupId = getCarAudioManager().getVolumeGroupIdForUsage(
                                config.getAudioAttributes().getSystemUsage());
                        }

                        // Clients are rebuilt with the same fields and stream-type rule as in
                        // onPlaybackConfigChanged; the contains check below compares them with
                        // AudioClientInfo.equals.
                        activeClientInfos.add(new AudioClientInfo(
                            config.getPlayerInterfaceId(),
                            config.getClientPid(),
                            config.getClientUid(),
                            config.getAudioAttributes().getSystemUsage(),
                            busAddress,
                            volumeGroupId,
                            (config.getPlayerType() != AudioPlaybackConfiguration.PLAYER_TYPE_HW_SOURCE &&
                                config.getPlayerType() != AudioPlaybackConfiguration.PLAYER_TYPE_UNKNOWN) ?
                                AudioClientInfo.StreamType.STREAM_OUT : AudioClientInfo.StreamType.STREAM_PATCH));
                    }
                }

                // 2. Check all AudioClientInfos in each OemAudioHalStream
                for (OemAudioHalStream halStream : mOemAudioHalStreams) {
                    // Clients with a player id of 3 or less are kept. The routing clients from
                    // onAudioPatchListUpdate have id 0, so this cleanup never removes them.
                    for (AudioClientInfo clientInfo : new ArrayList<>(halStream.getClientInfos())) {
                        // 3. If the clientInfo is not in the list of active instances, remove it
                        if (!activeClientInfos.contains(clientInfo) && clientInfo.getPiid() > 3) {
                            halStream.removeClientInfo(clientInfo);
                        }
                    }
                }
            }, RETRY_INTERVAL_MS);
        }
    }

    /**
     * Turns platform playback configuration changes into client additions and removals on every
     * HAL stream whose bus addresses include the player's output device address.
     */
    private class PlaybackCallback extends AudioManager.AudioPlaybackCallback {
        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {

            for (AudioPlaybackConfiguration config : configs) {

                // Sonification players that carry an effectType are also handled by preprocess
                // first; the same config still goes through the generic path below.
                preprocess(config);
    
                AudioDeviceInfo deviceInfo = config.getAudioDeviceInfo();
    
                // Configs without an output device are skipped.
                if (deviceInfo != null) {

                    String busAddress = deviceInfo.getAddress();
                    int volumeGroupId = 0;

                    if (getCarAudioManager() != null) {
                        volumeGroupId = getCarAudioManager().getVolumeGroupIdForUsage(config.getAudioAttributes().getSystemUsage());
                    }
 
                    // Player types other than HW_SOURCE and UNKNOWN become STREAM_OUT clients;
                    // those two types become STREAM_PATCH.
                    AudioClientInfo info = new AudioClientInfo(
                        config.getPlayerInterfaceId(),
                        config.getClientPid(),
                        config.getClientUid(),
                        config.getAudioAttributes().getSystemUsage(),
                        busAddress,
                        volumeGroupId,
                        (config.getPlayerType() != AudioPlaybackConfiguration.PLAYER_TYPE_HW_SOURCE && 
                        config.getPlayerType() != AudioPlaybackConfiguration.PLAYER_TYPE_UNKNOWN ?
                                AudioClientInfo.StreamType.STREAM_OUT : AudioClientInfo.StreamType.STREAM_PATCH)
                    );
    
                    // Unlike the patch callback there is no break, so a bus address shared by
                    // several streams adds the client to each of them.
                    for (OemAudioHalStream halStream : mOemAudioHalStreams) {
                        if (halStream.containsBusAddress(busAddress)) {
                                    
                            if (config.isActive()) {
                                final Bundle bundle = config.getAudioAttributes().getBundle();
                                // Extras come from the attributes bundle. An absent duckingMode or
                                // speakerChannel key reads as 0, and the extra is attached only
                                // when it differs from DEFAULT_AUDIO_CLIENT_INFO_EXTRA.
                                if (bundle != null) {
                                    AudioClientInfoExtra.Builder builder = new AudioClientInfoExtra.Builder();
    
                                    builder.setDuckingMode(bundle.getInt("duckingMode", 0));
                                    builder.setSpeakerChannel(bundle.getInt("speakerChannel", 0));
    
                                    AudioClientInfoExtra extra = builder.build();
    
                                    if (!DEFAULT_AUDIO_CLIENT_INFO_EXTRA.equals(extra)) {
                                        info.setExtra(extra);
                                    }
                                }
                                halStream.addClientInfo(info);
                            } else {
                                // An inactive config removes a client built from the same fields;
                                // removeClientInfo decides which stored client matches.
                                halStream.removeClientInfo(info);
                            }
                        } 
                    }
                }
            }
        }

        /**
         * Handles sonification beeps. The client goes to the stream for the sonification bus
         * chosen by VolumePolicy, with a beep type extra when beeps are switched on. It needs a
         * bundle containing effectType and a reachable CarAudioManager; otherwise nothing happens
         * here.
         */
        private void preprocess(AudioPlaybackConfiguration config) {
            if (config.getAudioAttributes().getSystemUsage() == AudioAttributes.USAGE_ASSISTANCE_SONIFICATION) {
                if(config.getAudioAttributes().getBundle() != null && getCarAudioManager() != null) {

                    Bundle bundle = config.getAudioAttributes().getBundle();

                    if (bundle.containsKey("effectType")) {
                        int effectType = bundle.getInt("effectType");

                        int volumeGroupId = getCarAudioManager().getVolumeGroupIdForUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION);

                        int volume = getCarAudioManager().getGroupVolume(volumeGroupId);
                                    
                        String busAddress = mVolumePolicy.getBusAddressForUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION);

                        AudioClientInfo info = new AudioClientInfo(
                            config.getPlayerInterfaceId(),
                            config.getClientPid(),
                            config.getClientUid(),
                            config.getAudioAttributes().getSystemUsage(),
                            busAddress,
                            volumeGroupId,
                            AudioClientInfo.StreamType.STREAM_OUT
                        );
                        
                        // When BEEP_ACTIVE is not ON, the client is still added or removed, just
                        // without a beep type.
                        if (mOemAudioSettingManager.getAudioSetting(OemAudioSettings.BEEP_ACTIVE) == OemAudioSettings.Switch.ON) {

                            // effectType 5 through 8 selects the IME beep, 0 the default beep, and
                            // any other value no extra. Example: effectType 6 gives
                            // OEM_AUDIO_BEEP_TYPE_IME; effectType 3 gives none.
                            if (effectType >= 5 && effectType <= 8) {
                                    
                                info.setExtra(new AudioClientInfoExtra.Builder()
                                    .setBeepType(AudioHalContants.OEM_AUDIO_BEEP_TYPE_IME)
                                    .build());
                            } 
                            else if (effectType == 0) {
                                info.setExtra(new AudioClientInfoExtra.Builder()
                                    .setBeepType(AudioHalContants.OEM_AUDIO_BEEP_TYPE_DEFAULT)
                                    .build());
                            }
                        }

                        // An active config adds this client and an inactive one removes it from
                        // the stream for the sonification bus.
                        if (config.isActive()) {
                            getHalStreamByBusAddress(busAddress).addClientInfo(info);
                        } else {
                            getHalStreamByBusAddress(busAddress).removeClientInfo(info);
                        }
                    }
                }
            }
        }
    
        /**
         * Prints, for each HAL stream, its name, its upstream bus addresses, its client count and
         * every client with its volume group id.
         */
        public void dump(PrintWriter writer) {
            for (OemAudioHalStream hal : mOemAudioHalStreams) {
                // Get the total number of clients across all bus addresses
                int totalClients = hal.getClientInfos().size();

                writer.print("[" + hal.getName() + "] UpstreamBusAddresses: ");
                writer.println(hal.getUpstreamBusAddresses().toString()); 
           
                writer.print("Total Clients: ");
                writer.println(totalClients);

                List<AudioClientInfo> clientInfos = hal.getClientInfos();

                for (AudioClientInfo client : clientInfos) {

                    writer.print("Client: ");
                    writer.print(client.toString()); 
                    writer.print(", Volume Group ID: " + client.getVolumeGroupId());
                    writer.println(")");
                }
            }
        }
    }

    /**
     * Moves car volume and mute events onto mHandler, where they update the HAL for the affected
     * streams and then the volume enforcers.
     */
    private class VolumeCallback extends CarAudioManager.CarVolumeCallback {
        @Override
        public void onGroupVolumeChanged(int zoneId, int groupId, int flags) {
            // The volume is read again when the task runs, so the HAL gets the group's volume as
            // it stands at that moment.
            mHandler.post(() -> {

                // call to get right volume if requested.
                int volume = getCarAudioManager().getGroupVolume(zoneId, groupId);
                
                for (OemAudioHalStream halStream : mOemAudioHalStreams) {
                
                    // Only streams whose highest-priority group is the changed group are updated,
                    // on the bus of the newest client in that group. A stream with no such client
                    // is left alone.
                    if (halStream.getHighestPriorityVolumeGroupId() == groupId) {
                        AudioClientInfo lastAddedClientByGroupId = halStream.getLatestAddedClientByVolumeGroupId(groupId);
                                    
                        if (lastAddedClientByGroupId != null) {
                            // When bit 0x40000000 of flags is set, the change is sent as a 500 ms
                            // fade; otherwise it is applied directly.
                            if ((flags & 0x40000000) != 0) {
                                getOemAudioHalLocked().setVolumeFade(lastAddedClientByGroupId.getBusAddress(), volume, 500);
                            } else {
                                getOemAudioHalLocked().setVolume(lastAddedClientByGroupId.getBusAddress(), volume);
                            }
                        } 
                    }
                }

                // The enforcers are told after the HAL has been updated.
                VolumeEnforcer.onVolumeChanged(zoneId, groupId, flags);
            });
        }

        @Override
        public void onGroupMuteChanged (int zoneId, int groupId, int flags) {
            // Only the media group is mirrored to the HAL; mute changes on other groups are
            // ignored here.
            mHandler.post(() -> {

                if (groupId == getCarAudioManager().getVolumeGroupIdForUsage(AudioAttributes.USAGE_MEDIA)) {
                    String busAddress = mVolumePolicy.getBusAddressForUsage(AudioAttributes.USAGE_MEDIA);
                    getOemAudioHalLocked().setMute(busAddress, getCarAudioManager().isVolumeGroupMuted(CarAudioManager.PRIMARY_AUDIO_ZONE, groupId));
                    // mMediaMute keeps the media mute state for the power-on path, which does not
                    // unmute the bus while it is true.
                    mMediaMute = getCarAudioManager().isVolumeGroupMuted(CarAudioManager.PRIMARY_AUDIO_ZONE, groupId);

                    OemAudioHalStream halStream = getHalStreamByBusAddress(busAddress);
                    AudioClientInfo client = halStream.getLatestAddedClientByVolumeGroupId(groupId);
                    // The newest media client is started again after the mute change; with no
                    // client nothing more is done.
                    if (client != null) {
                        halStream.start(client);
                    }
                }
            });
        }
    }

    /**
     * Listens for user switches on mHandler, so onUserChanged runs on the same thread as the rest
     * of the handler work.
     */
    private final class OemAudioBroadcastReceiver extends BroadcastReceiver {
        OemAudioBroadcastReceiver(Context context) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_SWITCHED);
            context.registerReceiver(this, intentFilter, null, mHandler);
        }
    
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_SWITCHED.equals(intent.getAction())) {
                // Without the user extra the current user is used, and onUserChanged then compares
                // it with mCurrentUserId.
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, ActivityManager.getCurrentUser());
                Log.d(TAG, "onReceive() : intent.ACTION_USER_SWITCHED. Switeched user :" + userId);
                onUserChanged(userId);
            }
        }
    }

    /**
     * Static access point that lets code without a service reference read the amp type.
     * createInstance replaces the instance on each service construction, and getInstance throws
     * IllegalStateException before the first one. getAmpType reads the live field, so it returns 0
     * until the system-services-ready phase and 1 or 2 after it.
     */
    public static class OemAudioServiceParameter {

        private static OemAudioServiceParameter instance;
        private final OemAudioService mService;
        public static final int AMP_TYPE_UNKNOWN = 0;
        public static final int AMP_TYPE_INTERNAL = 1;
        public static final int AMP_TYPE_EXTERNAL = 2;
        private OemAudioServiceParameter(OemAudioService service) {
            mService = service;
        }

        public static synchronized void createInstance(OemAudioService service) {
            instance = new OemAudioServiceParameter(service);
        }
    
        public static synchronized OemAudioServiceParameter getInstance() {
            if (instance == null) {
                throw new IllegalStateException("Instance not yet created.");
            }
            return instance;
        }

        public int getAmpType() {
            return mService.mAmpType;
        }
    }
    
    /**
     * System-service wrapper. Constructing it constructs the service, which creates the HAL
     * wrapper and the handler thread at that point.
     */
    public static final class Lifecycle extends DrarilixSystemService {
        private OemAudioService mService;
        private Context mContext;
        private PropertyMonitor mPropertyMonitor;

        public Lifecycle(Context context) {
            super(context);
            mService = new OemAudioService(context);
            mContext = context;
        }

        @Override
        public void onStart() {
            Log.d(TAG, "onStart");
            // The binder is published as "oemaudio" only when the "com.drarilix.audio" feature is
            // declared. Otherwise a wtf log is written and the service is never published, though
            // boot phases still reach it.
            if (mContext.getPackageManager().hasSystemFeature(getFeatureDeclaration())) {
                publishBinderService("oemaudio", mService);
            } else {
                Log.wtf(TAG, "need feature in started");
            }

            // The property monitor starts whether or not the binder was published.
            mPropertyMonitor = new PropertyMonitor();
        }

        @Override
        public String getFeatureDeclaration() {
            return "com.drarilix.audio";
        }

        @Override
        public void onBootPhase(int phase) {
            if (phase == PHASE_BOOT_COMPLETED){
                Log.d(TAG, "BOOT_COMPLETED");
            }
            // Every phase is forwarded; initOnBootPhase acts only on system-services-ready and
            // third-party-apps-can-start.
            mService.initOnBootPhase(phase);
        }

        /**
         * Polls the sys.oemaudio.stop system property once a second on the main looper and runs a
         * manual command whenever the value is not "0".
         */
        public class PropertyMonitor {
            private static final String TARGET_PROPERTY = "sys.oemaudio.stop";
            private static final long POLLING_INTERVAL_MS = 1000;

            private final Handler mHandler;

            public PropertyMonitor() {
                mHandler = new Handler(mContext.getMainLooper());
                mHandler.post(mPollingTask);
            }

            private final Runnable mPollingTask = new Runnable() {
                @Override
                public void run() {
                    // An unset property reads as "0", which means no command.
                    String newValue = SystemProperties.get(TARGET_PROPERTY, "0");

                    if (!"0".equals(newValue)) {

                        // Only the exact value "test1" runs
                        // AudioModePolicyTest.test_HfSourceIdStrategy.
                        if (newValue.equals("test1")) {
                            AudioModePolicyTest.test_HfSourceIdStrategy();
                        }
                        
                        // Format is ramp,<volume>[,<ms>]. Example: "ramp,30" fades the fixed bus
                        // "BUS00_MEDIA" to 30 over 500 ms, and "ramp,30,200" does it over 200 ms;
                        // a non-numeric part ends the command silently.
                        if (newValue.startsWith("ramp")) {
                            String[] parts = newValue.split(",");
                            if (parts.length >= 2) { // Expect format: "ramp,<targetVolume>"
                                try {
                                    int targetVolume = Integer.parseInt(parts[1]);

                                    int duration;
                                    if (parts.length >= 3) { // If duration is provided
                                        duration = Integer.parseInt(parts[2]);
                                    } else { // If duration is not provided, use a default value
                                        duration = 500; // Default duration in milliseconds
                                    }
                            
                                    // Use setVolumeFade to change the volume
                                    mService.getOemAudioHalLocked().setVolumeFade("BUS00_MEDIA", targetVolume, duration);
                                } catch (NumberFormatException e) {
                                }
                            }
                        }

                        // Format is mutefade,<flag>[,<ms>]: any non-zero flag mutes, 0 unmutes,
                        // and the duration defaults to 800 ms. Example: "mutefade,0,300" unmutes
                        // "BUS00_MEDIA" over 300 ms.
                        if (newValue.startsWith("mutefade")) {
                            String[] parts = newValue.split(",");
                            if (parts.length >= 2) { // Expect format: "mutefade,<mute>[,<duration>]"
                                try {
                                    boolean mute = true;
                                    int duration = 800;

                                    int newMuteValue = Integer.parseInt(parts[1]);
                                    mute = (newMuteValue != 0);

                                    if (parts.length >= 3) { // If duration is provided
                                        duration = Integer.parseInt(parts[2]);
                                    }
                    
                                    // Use setMuteFade to change the mute state
                                    mService.getOemAudioHalLocked().setMuteFade("BUS00_MEDIA", mute, duration);
                                } catch (NumberFormatException e) {
                                }
                            }
                        }

                        // Resetting to "0" makes each command run once; malformed or unknown
                        // values are simply cleared.
                        SystemProperties.set(TARGET_PROPERTY, "0");
                    }
                    // Rescheduled on every pass, whether or not a command ran, so polling
                    // continues for the life of the process.
                    mHandler.postDelayed(this, POLLING_INTERVAL_MS);
                }
            };
            
        }
    }
}
