/*
 * Runs as a system service that publishes the binder interface "mobispower" and keeps OEM power,
 * AV power and display states in step with the car power manager, microcontroller packets, vehicle
 * properties and global settings. Inputs come from public callbacks such as onOemPowerStateChanged
 * and onBatt9VstateChanged, from car service state, policy and property callbacks, from screen
 * broadcasts, from settings observers and from binder clients. Power, AV and display changes are
 * queued as messages on one handler thread and handled there one at a time. A power state change
 * notifies listeners, applies a policy derived from the cached AV and battery state, then runs a
 * follow-up task once completion listeners report or a timeout ends.
 */
package com.drarilix.power;

import android.car.Car;
import android.car.hardware.CarPropertyValue;
import android.car.hardware.power.CarPowerManager;
import android.car.hardware.power.CarPowerPolicy;
import android.car.hardware.power.CarPowerPolicyFilter;
import android.car.hardware.power.PowerComponent;
import android.car.hardware.power.PowerComponentUtil;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.ArraySet;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;
import com.drarilix.power.manager.DrarilixPowerHalManager;
import com.drarilix.power.manager.OemCarPowerPropertyManager;
import com.drarilix.power.manager.OemDisplayControlManager;
import com.drarilix.power.manager.OemMicomCommunicationManager;
import com.drarilix.power.protocol.PowerHalProtocol;
import com.drarilix.power.protocol.VehiclePropertyIds;
import com.drarilix.server.DrarilixSystemService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import drarilix.power.IDrarilixPower;
import drarilix.power.IOEMAvPowerStateListener;
import drarilix.power.IOEMDisplayListener;
import drarilix.power.IOEMPowerStateListener;

/**
 * State fields are read and written from several threads: the main executor, the handler thread,
 * the settings observer thread, binder threads and the completion executor. Only
 * mListenersWeAreWaitingFor is declared as guarded by mLock; the rest are plain fields.
 */
public class DrarilixPowerManagerService extends DrarilixSystemService {
    private static final String TAG = DrarilixPowerManagerService.class.getSimpleName();
    private static final boolean DBG = true;
    /**
     * Selects the PBV or MAOS branches taken later, such as the power policy group choice,
     * screensaver window handling and the display state used by oemAvPowerOff. setOEMInnerForTest
     * can replace it at run time. The managers built in init() are given MODEL_PBV directly, while
     * the car property manager receives mOEM when the car service becomes ready.
     */
    private int mOEM = DrarilixPowerConstants.MODEL_PBV;

    /**
     * setSystemSTRProperty writes the decimal string of STR_ENTER here on post-suspend-enter and
     * of STR_RESUME on suspend-exit.
     */
    private static final String DRARILIX_STR_SYSTEM_PROPERTY = "sys.mobispower.strproperty";

    /**
     * Global setting keys that this service both reads into cached fields and writes back. The
     * content observer below refreshes the cached field whenever one of them changes.
     */
    public static final String SETTING_OEM_ADM_ENABLED = "oem_adm_enabled";
    public static final String SETTING_OEM_STR_ENABLED = "oem_str_enabled";
    public static final String SETTING_OEM_RTC_ALARM_SETUP = "oem_rtc_alarm_setup";
    public static final String SETTING_OEM_AV_POWER = "oem_av_power";

    /**
     * Actions sent by broadcastOemDisplayState to all users, one per recognised OEM display state.
     */
    private final String ACTION_OEM_SCREEN_ON = "oem.power.action.SCREEN_ON";
    private final String ACTION_OEM_SCREEN_OFF = "oem.power.action.SCREEN_OFF";
    private final String ACTION_OEM_SCREEN_OFF_SCREENSAVER = "oem.power.action.SCREEN_OFF_SCREENSAVER";

    /**
     * readThermalData reads the temp file below and parses its whole text as one integer.
     */
    private static final String SYSFS_THERMAL_ZONE = "/sys/class/thermal/thermal_zone1";
    private static final String SYSFS_THERMAL_ZONE_TEMPERATURE = SYSFS_THERMAL_ZONE + "/temp";

    /**
     * Built once so the content observer can pick the update method by comparing the changed URI
     * with equals.
     */
    private static final Uri SETTING_OEM_ADM_ENABLED_URI =
            Settings.Global.getUriFor(SETTING_OEM_ADM_ENABLED);

    private static final Uri SETTING_OEM_STR_ENABLED_URI =
            Settings.Global.getUriFor(SETTING_OEM_STR_ENABLED);

    private static final Uri SETTING_OEM_RTC_ALARM_SETUP_URI =
            Settings.Global.getUriFor(SETTING_OEM_RTC_ALARM_SETUP);

    private static final Uri SETTING_OEM_AV_POWER_URI =
            Settings.Global.getUriFor(SETTING_OEM_AV_POWER);

    private final Context mContext;
    /**
     * Serialises access to the waiting set and wraps every beginBroadcast/finishBroadcast pair. A
     * RemoteCallbackList cannot begin a second broadcast while one is in progress, so two threads
     * must not notify the same list at once.
     */
    private final Object mLock = new Object();
    /**
     * mCar is set when the third-party-apps boot phase starts. mCarPowerManager stays null until
     * initCarApi runs, which is why applyOEMPowerPolicy and setOEMPowerPolicyGroup return early
     * while it is null.
     */
    private Car mCar = null;
    private CarPowerManager mCarPowerManager;
    private CarPowerPolicyFilter mcarPowerPolicyFilter;
    /**
     * Latest CarPowerManager state. It is seeded from getPowerState in initCarApi, updated in
     * onStateChanged, and copied into each MpmsState.
     */
    private int mCarPowerListenerState;
    private String mCarPowerPolicyId;

    /**
     * The -1 start values mean that nothing has been received yet. Each property handler treats a
     * first reading of 0 as a quiet initialisation rather than a change.
     */
    private int mAcc = -1;
    private int mDoor = -1;
    private int mRMT = -1;
    private int mWelcomeReady = -1;
    private int mWelcomStartReq = -1;
    private int mADMSetupState = -1;
    private int mSTRSetupState = -1;
    private int mRTCSetupState = -1;
    /**
     * Stays -1 until the first battery report arrives. initBatt9VStatus sends its request only
     * while it is -1, and a first HIGH report is stored without applying any policy.
     */
    private int mBatt9Vstatus = -1;
    /**
     * Last display state processed on the handler thread. It starts at -1, so the first display
     * change is never treated as "same as before".
     */
    private int mMainOemDisplayState = -1;
    /**
     * Records whether the last accepted keep request was a start (true) or a stop (false).
     */
    private boolean mMicomPwrKeepState = false;
    /**
     * Tracks whether the DISPLAY component was enabled in the last policy seen. initCarApi seeds
     * it and onPolicyChanged toggles it.
     */
    boolean mDisplayPowerComponentState = false;
    /**
     * Holds -1 until settings are read, then the AV power setting (default 2) or the last
     * recognised AV change. It decides the power policy, the policy group and the display state
     * used when the screen turns on.
     */
    private int mAVPowerState = -1;

    /**
     * Stays null until the first power state is handled on the handler thread. getOemPowerState
     * reports -1 while it is null, and initOemPowerState sends its request only then.
     */
    private MpmsState mCurrentOemPowerState;
    /**
     * Set after initCarApi has run. While false, a state change skips applying its policy and
     * battery reports fall back to backlight packets.
     */
    private boolean mCarServiceReady = false;
    /**
     * mThermalTemp holds the reading taken at the last post-suspend-enter or suspend-exit, or -1
     * if the read failed.
     */
    private int mThermalTemp = -1;
    /**
     * Latest alarm string from the HAL manager. The previous value is kept only for the log in
     * checkCurrentRTCAlarm.
     */
    private String mCurrentRTC;
    /**
     * A value of -1 means the alarm comes from the RTC setup type. Any other value, set over
     * binder or by the test hook, is used for the next post-suspend-enter and then reset to -1.
     */
    private int mRTCAlarmTime_manual = -1;
    private int mRTCAlarmSetTime = -1;
    /**
     * Set when the pre-system-off follow-up ran before the car reached an ENTER state.
     * onStateChanged sends the deferred PRESYSTEMOFF report on the next ENTER state, and
     * responseSystemOffComplete clears the flag.
     */
    private boolean mNeedPreSystemOffCompletedReport = false;

    /**
     * The HAL, micom and display managers are created in init(). The car power property manager
     * exists only after the car service is ready, so most writes to it check for null first.
     */
    public OemCarPowerPropertyManager mOemCarPowerPropertyMgr;
    public OemMicomCommunicationManager mOemMicomComunicationMgr;
    public DrarilixPowerHalManager mDrarilixPowerHalMgr;
    public OemDisplayControlManager mOemDisplayControlMgr;
    private DrarilixPowerShellCommand mShellCommand;
    protected final DrarilixPowerHandler mHandler;

    private ContentObserver mContentObserver;

    /**
     * Plain power-state listeners are only notified. On death, doUnregisterListener drops the
     * listener from both power lists and from the waiting set.
     */
    private final DrarilixPowerManagerCallbackList<IOEMPowerStateListener> mDrarilixPowerStateClients =
            new DrarilixPowerManagerCallbackList<>(
                    iOEMPowerStateListener -> doUnregisterListener(iOEMPowerStateListener));
    /**
     * Completion listeners are expected to call finished for each state. The follow-up task for a
     * state waits for them up to that state's timeout.
     */
    private final DrarilixPowerManagerCallbackList<IOEMPowerStateListener> mDrarilixPowerStateClientsWithCompletion =
            new DrarilixPowerManagerCallbackList<>(
                    iOEMPowerStateListener -> doUnregisterListener(iOEMPowerStateListener));
    /**
     * The AV and display lists only unregister the dead listener from themselves.
     */
    private final DrarilixPowerManagerCallbackList<IOEMAvPowerStateListener> mDrarilixAvPowerStateClients =
            new DrarilixPowerManagerCallbackList<>(
                    iOEMAvPowerStateListener -> this.mDrarilixAvPowerStateClients.unregister(
                            iOEMAvPowerStateListener));
    private final DrarilixPowerManagerCallbackList<IOEMDisplayListener> mDrarilixDisplayClients =
            new DrarilixPowerManagerCallbackList<>(iOEMDisplayListener -> this.mDrarilixDisplayClients.unregister(
                    iOEMDisplayListener));

    /**
     * Binders of completion listeners that have not yet reported finished for the current state.
     * doHandleOemPowerStateChange refills it, and removeListenerFromWaitingList empties it.
     */
    @GuardedBy("mLock")
    private final ArraySet<IBinder> mListenersWeAreWaitingFor = new ArraySet<>();
    /**
     * Starts with zero permits. Each removal from the waiting set releases one so the waiting loop
     * wakes and rechecks the set. Permits are drained before notifying and after every wait, so
     * the count acts only as a wake-up signal.
     */
    private final Semaphore mListenerCompletionSem = new Semaphore(0);

    /**
     * Action run for a listener whose hosting process has died.
     */
    interface ActionOnDeath<T extends IInterface> {
        void take(T listener);
    }

    /**
     * RemoteCallbackList whose onCallbackDied hands the dead listener to the action given at
     * construction. Each list can therefore decide which other bookkeeping to clear.
     */
    private final class DrarilixPowerManagerCallbackList<T extends IInterface>
            extends RemoteCallbackList<T> {
        private ActionOnDeath<T> mActionOnDeath;

        DrarilixPowerManagerCallbackList(ActionOnDeath<T> actionOnDeath) {
            mActionOnDeath = actionOnDeath;
        }

        @Override
        public void onCallbackDied(T listener) {
            Log.d(TAG, "onCallbackDied binderDied : " + listener.asBinder());
            mActionOnDeath.take(listener);
        }
    }

    /**
     * Starts a dedicated handler thread before anything else. The binder stub and the callbacks
     * queue work on it through mHandler, which reaches back to the service through a weak
     * reference.
     */
    public DrarilixPowerManagerService(Context context) {
        super(context);
        mContext = context;

        HandlerThread handlerThread = new HandlerThread("DrarilixPowerHandler");
        handlerThread.start();
        mHandler = new DrarilixPowerHandler(handlerThread.getLooper(), this);

        Log.d(TAG,"DrarilixPowerManagerService ...");
    }

    @Override
    public String getFeatureDeclaration() {
        Log.d(TAG,"getFeatureDeclaration");
        return "com.drarilix.power";
    }

    /**
     * The Car connection is created only when third-party apps can start.
     * CAR_WAIT_TIMEOUT_DO_NOT_WAIT returns at once, and car-dependent setup happens later in
     * mCarServiceLifecycleListener once the service reports ready.
     */
    @Override
    public void onBootPhase(int phase) {
        if (phase == PHASE_BOOT_COMPLETED) {
            Log.d(TAG, "PHASE_BOOT_COMPLETED");
        } else if (phase == PHASE_THIRD_PARTY_APPS_CAN_START) {
            Log.d(TAG, "PHASE_THIRD_PARTY_APPS_CAN_START");
            mCar = Car.createCar(mContext, null, Car.CAR_WAIT_TIMEOUT_DO_NOT_WAIT,
                    mCarServiceLifecycleListener);

        }
    }

    /**
     * Publishes the binder first, then builds the managers and sends the initial micom requests,
     * then registers the screen receiver and the settings observer. Binder calls can therefore
     * arrive before the car service is ready; calls needing it skip the car-side step.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");

        publishBinderService("mobispower", drarilixPowerService);
        init();
        subscribeBroadcastReceiver();
        registerSettingsObserver();
    }

    /**
     * Order matters: initOemPowerState and initBatt9VStatus send through the micom manager, so it
     * must be created first. Any exception is printed and swallowed, so a failure in one
     * constructor leaves every manager after it null and skips the initial requests.
     */
    private void init() {
        try {
            mDrarilixPowerHalMgr = new DrarilixPowerHalManager(this, DrarilixPowerConstants.MODEL_PBV);
            mOemMicomComunicationMgr = new OemMicomCommunicationManager(this, DrarilixPowerConstants.MODEL_PBV);
            mOemDisplayControlMgr = new OemDisplayControlManager(this, mContext);
            mShellCommand = new DrarilixPowerShellCommand(this, mContext);
            initOemPowerState(); /* get micom state for initial ! */
            initBatt9VStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the car service is ready. It registers the state listener, creates the property
     * manager, installs the policy listener for the listed components, and seeds the display flag,
     * policy id and power state from the car's current values.
     */
    private void initCarApi(Car car) {
        if (car != null) {
            mCarPowerManager = (CarPowerManager) car.getCarManager(Car.POWER_SERVICE);
            mCarPowerManager.setListener(mContext.getMainExecutor(), mCarPowerStateListener);

            mOemCarPowerPropertyMgr = new OemCarPowerPropertyManager(this, car,
                    mContext.getMainExecutor(), mOEM);

            /* power components watched by the policy listener */
            int[] mpowercomponents = {PowerComponent.AUDIO, PowerComponent.MEDIA,
                    PowerComponent.DISPLAY, PowerComponent.BLUETOOTH, PowerComponent.WIFI,
                    PowerComponent.INPUT, PowerComponent.LOCATION, PowerComponent.CPU};

            addPowerPolicyListener(mpowercomponents);

            CarPowerPolicy mInitialCarPowerPolicy = mCarPowerManager.getCurrentPowerPolicy();

            // The flag is only raised here; if DISPLAY is disabled it keeps its default of false.
            if (mInitialCarPowerPolicy.isComponentEnabled(PowerComponent.DISPLAY)) {
                mDisplayPowerComponentState = true;
            }

            mCarPowerPolicyId = mInitialCarPowerPolicy.getPolicyId();
            mCarPowerListenerState = mCarPowerManager.getPowerState();

            Log.d(TAG, "CarService Ready() initial mCarPowerListenerState : "
                    + listenerstatetoString(mCarPowerListenerState) + "(" + mCarPowerListenerState
                    + ") , initial mCarPowerPolicyId : " + mCarPowerPolicyId);

            int[] mEnabledComponents = mInitialCarPowerPolicy.getEnabledComponents();
            for (int i : mEnabledComponents) {
                Log.d(TAG, "CarService Ready() mEnabledComponents = " + i + ", ");
            }
        }
    }

    /**
     * Chooses the policy group from the AV state that setInitialSetupState has just loaded:
     * POWEROFF gives the screensaver group, AVOFF gives the AV-off group, and anything else,
     * including -1, gives the basic group. For POWEROFF on a model other than PBV no group is set.
     */
    private void initPowerPolicyGroup() {
        if (mAVPowerState == PowerHalProtocol.AVPowerState.POWEROFF) {
            if (mOEM == DrarilixPowerConstants.MODEL_PBV) {
                setOEMPowerPolicyGroup("vendor_power_policy_group_poweroff_screensaver");
            }
        } else if (mAVPowerState == PowerHalProtocol.AVPowerState.AVOFF) {
            setOEMPowerPolicyGroup("vendor_power_policy_group_avoff");
        } else {
            setOEMPowerPolicyGroup("basic_policy_group");
        }
    }

    /**
     * Skipped on the emulator. On a device it sends an empty PWR_STATE_C_REQ packet, but only
     * while no power state has been handled yet.
     */
    private void initOemPowerState() {
        if (!Build.IS_EMULATOR) {
            if (mCurrentOemPowerState == null) {
                Log.d(TAG,
                        "initOemPowerState ::  request PWR_STATE_C_REQ(0x0401) , mCurrentOemPowerState : "
                                + mCurrentOemPowerState);
                byte[] data = new byte[]{};
                mOemMicomComunicationMgr.sendPacket("PWR_STATE_C_REQ", data);
            }
        }
    }

    /**
     * Same pattern as initOemPowerState, but it uses the battery 9V request packet and its
     * condition is mBatt9Vstatus still being -1.
     */
    private void initBatt9VStatus() {
        if (!Build.IS_EMULATOR) {
            if (mBatt9Vstatus == -1) {
                Log.d(TAG,
                        "initBatt9VStatus ::  request PWR_BATT_9V_STATUS_C_REQ(0x0406) , mBatt9Vstatus : "
                                + mBatt9Vstatus);
                byte[] data = new byte[]{};
                mOemMicomComunicationMgr.sendPacket("Power_Batt_9V_Status_C_Req", data);
            }
        }
    }

    /**
     * Catches up on a power state that arrived before the car was ready.
     * doHandleOemPowerStateChange skips the policy while mCarServiceReady is false, so the
     * car-ready path re-derives the policy here. Only WAIT_FOR_VHAL and ON apply it; other car
     * states do nothing.
     */
    private void setInitialPowerPolicy() {
        switch (mCarPowerListenerState) {
            case CarPowerManager.STATE_WAIT_FOR_VHAL:
            case CarPowerManager.STATE_ON:
                if (mCurrentOemPowerState != null) {
                    // The policy is derived afresh from the current AV and battery values rather
                    // than taken from the stored MpmsState.mPolicyId.
                    String policyId = getOemPowerPolicy(mCurrentOemPowerState.mState);
                    Log.d(TAG, "setInitialPowerPolicy:: , mCarPowerListenerState : "
                            + listenerstatetoString(mCarPowerListenerState) + "("
                            + mCarPowerListenerState + "), policyId : " + policyId);
                    // "policy_id_none" is getOemPowerPolicy's result when no mapping matches;
                    // applying it is skipped.
                    if (!policyId.equals("policy_id_none")) {
                        mCarPowerManager.applyPowerPolicy(policyId);
                    }
                }
                break;
        }
    }

    /**
     * Re-reads all four settings and pushes the ADM and STR values to vehicle properties. It runs
     * when the car becomes ready on PBV and again on every suspend exit, so the vehicle side gets
     * the stored values after resume.
     */
    private void setInitialSetupState() {
        Log.d(TAG, "setInitialSetupState --> update Setting Provider DB (ADM / STR / RTCSetup / AvPower)");
        updateADMSetupState();
        updateSTRSetupState();
        updateRTCSetupState();
        updateAVPowerSetupState();
    }

    /**
     * The filter limits policy callbacks to changes in the given components.
     */
    private void addPowerPolicyListener(int[] components) {
        mcarPowerPolicyFilter = new CarPowerPolicyFilter.Builder().setComponents(
                components).build();
        mCarPowerManager.addPowerPolicyListener(mContext.getMainExecutor(), mcarPowerPolicyFilter,
                mCarPowerPolicyListener);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. The display change
     * itself is queued to the handler thread.
     */
    private void subscribeBroadcastReceiver() {
        Log.d(TAG, "subscribeBroadcastReceiver");

        IntentFilter ScreenInteractivefilter = new IntentFilter();
        ScreenInteractivefilter.addAction(Intent.ACTION_SCREEN_ON);
        ScreenInteractivefilter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mScreenInteractiveReceiver, ScreenInteractivefilter);
    }

    /**
     * The observer gets its own handler thread so onChange and the settings reads in the update
     * methods run off the main thread. notifyForDescendants is false, so only the exact URIs
     * trigger it.
     */
    private void registerSettingsObserver() {
        if (mContext != null) {
            ContentResolver contentResolver = mContext.getContentResolver();

            /* define new handler for DBobserver to run in a non UI Thread */
            HandlerThread observerThread = new HandlerThread("DrarilixPowerDBObserver");
            observerThread.start();

            mContentObserver = new ContentObserver(new Handler(observerThread.getLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    if (uri.equals(SETTING_OEM_ADM_ENABLED_URI)) {
                        updateADMSetupState();
                    } else if (uri.equals(SETTING_OEM_STR_ENABLED_URI)) {
                        updateSTRSetupState();
                    } else if (uri.equals(SETTING_OEM_RTC_ALARM_SETUP_URI)) {
                        updateRTCSetupState();
                    } else if (uri.equals(SETTING_OEM_AV_POWER_URI)) {
                        updateAVPowerSetupState();
                    } else {
                        Log.d(TAG, "not registered Uri was observed");
                    }
                }
            };

            contentResolver.registerContentObserver(SETTING_OEM_ADM_ENABLED_URI, false,
                    mContentObserver);
            contentResolver.registerContentObserver(SETTING_OEM_STR_ENABLED_URI, false,
                    mContentObserver);
            contentResolver.registerContentObserver(SETTING_OEM_RTC_ALARM_SETUP_URI, false,
                    mContentObserver);
            contentResolver.registerContentObserver(SETTING_OEM_AV_POWER_URI, false,
                    mContentObserver);
        }
    }

    /**
     * A missing setting counts as 1. Before the car is ready the value is only cached; the
     * car-ready path calls this again and pushes it to the vehicle property then.
     */
    private void updateADMSetupState() {
        mADMSetupState = Settings.Global.getInt(mContext.getContentResolver(),
                SETTING_OEM_ADM_ENABLED, 1);
        if (mOemCarPowerPropertyMgr != null) {
            mOemCarPowerPropertyMgr.setCarPowerProperty(
                    VehiclePropertyIds.ID_PRTC_PWR_ADM_SETTING_ON_OFF_C, 0, mADMSetupState);
        }
        Log.d(TAG, "updateADMSetupState:: mADMSetupState : " + mADMSetupState);
    }

    /**
     * Sends a two-byte payload whose first byte is fixed at 6 and whose second byte is the
     * setting, narrowed to a byte. With the default setting 1 the payload is {6, 1}.
     */
    private void updateSTRSetupState() {
        byte sys_set_str = 6;
        mSTRSetupState = Settings.Global.getInt(mContext.getContentResolver(),
                SETTING_OEM_STR_ENABLED, 1);

        byte[] data = new byte[]{sys_set_str, (byte) mSTRSetupState};

        if (mOemCarPowerPropertyMgr != null) {
            mOemCarPowerPropertyMgr.setCarPowerProperty(byte[].class,
                    VehiclePropertyIds.ID_PRTC_SYS_SYSTEM_SETTING_C,
                    0, data);
        }
        Log.d(TAG, "updateSTRSetupState:: mSTRSetupState : " + mSTRSetupState);
    }

    /**
     * Defaults to 0 and is only cached. At post-suspend-enter it is turned into an alarm duration
     * by getRTCAlarmTimeforSetupType.
     */
    private void updateRTCSetupState() {
        mRTCSetupState = Settings.Global.getInt(mContext.getContentResolver(),
                SETTING_OEM_RTC_ALARM_SETUP, 0);
        Log.d(TAG, "updateRTCSetupState:: mRTCSetupState : " + mRTCSetupState);
    }

    /**
     * Defaults to 2 when unset. The cached value steers power policy choice, policy group and the
     * display state at screen on.
     */
    private void updateAVPowerSetupState() {
        mAVPowerState = Settings.Global.getInt(mContext.getContentResolver(),
                SETTING_OEM_AV_POWER, 2);
        Log.d(TAG, "updateAVPowerSetupState:: mAVPowerState : "
                + PowerHalProtocol.AVPowerState.toString(mAVPowerState));
    }

    /**
     * Reacts to car power transitions. ENTER states flush a pending pre-system-off report. Suspend
     * exit marks resume, reads the thermal zone, checks the alarm and reloads settings.
     * Post-suspend-enter marks suspend, programs the alarm and then falls through to the SYSTEMOFF
     * report that post-shutdown-enter also sends.
     */
    private final CarPowerManager.CarPowerStateListener mCarPowerStateListener =
            new CarPowerManager.CarPowerStateListener() {
                @Override
                public void onStateChanged(int state) {
                    int mPrevCarPowerListenerState = mCarPowerListenerState;
                    mCarPowerListenerState = state;

                    Log.d(TAG, "onStateChanged() [Previous]CarPowerListenerState : "
                            + listenerstatetoString(mPrevCarPowerListenerState) + "("
                            + mPrevCarPowerListenerState
                            + ") , [Current]CarPowerListenerState : "
                            + listenerstatetoString(mCarPowerListenerState)
                            + "(" + mCarPowerListenerState + ")");

                    switch (mCarPowerListenerState) { /* [notify state change to MCU]  */
                        case CarPowerManager.STATE_SUSPEND_ENTER:
                        case CarPowerManager.STATE_SHUTDOWN_ENTER:
                        case CarPowerManager.STATE_HIBERNATION_ENTER:
                            // The flag is set only after a PRE_SYSTEM_OFF state was handled, which
                            // had already stored a non-null mCurrentOemPowerState. The
                            // short-circuit therefore dereferences it only when set. The state
                            // check skips the report if a later OEM state has replaced
                            // pre-system-off.
                            if (mNeedPreSystemOffCompletedReport
                                    && mCurrentOemPowerState.mState == DrarilixPowerConstants.OemPowerState.STATE_PRE_SYSTEM_OFF) {
                                Log.d(TAG,
                                        " OemPowerState is PreSystemOff State , but complete msg was not reported to MCU");
                                responseSystemOffComplete(
                                        PowerHalProtocol.PwrStateCompleteReport.PRESYSTEMOFF);
                            }
                            break;
                        case CarPowerManager.STATE_SUSPEND_EXIT:
                            setSystemSTRProperty(DrarilixPowerConstants.OemSTRProperty.STR_RESUME);
                            mThermalTemp = readThermalData();
                            checkCurrentRTCAlarm();
                            setInitialSetupState();
                            Log.d(TAG, "STATE_SUSPEND_EXIT ::  Thermal Temperature : " + mThermalTemp);
                            break;
                        case CarPowerManager.STATE_POST_SUSPEND_ENTER:
                            setSystemSTRProperty(DrarilixPowerConstants.OemSTRProperty.STR_ENTER);
                            // Example: with no manual value and setup type TYPE2 the alarm is 300
                            // seconds; after setRTCAlarmTime(120) it is 120. An unknown setup type
                            // yields -1, which is passed on as is.
                            mDrarilixPowerHalMgr.setRTCAlarm(
                                    (mRTCAlarmTime_manual == -1) ? getRTCAlarmTimeforSetupType(
                                            mRTCSetupState) : mRTCAlarmTime_manual);
                            checkCurrentRTCAlarm();
                            mThermalTemp = readThermalData();

                            Log.d(TAG,
                                    "STATE_POST_SUSPEND_ENTER ::  Thermal Temperature : " + mThermalTemp
                                            + ", mRTCSetupState : " + mRTCSetupState
                                            + ", mRTCAlarmTime_manual : " + mRTCAlarmTime_manual);
                            // Clearing it here limits a manual alarm time to a single suspend.
                            mRTCAlarmTime_manual = -1;
                            /* falls through */
                        case CarPowerManager.STATE_POST_SHUTDOWN_ENTER:
                            responseSystemOffComplete(
                                    PowerHalProtocol.PwrStateCompleteReport.SYSTEMOFF);
                            break;
                        case CarPowerManager.STATE_ON:
                        default:
                            break;
                    }
                }
            };

    /**
     * Only the display component changes stored state; the rest is logging. The policy id is
     * cached so it reflects the last policy the car applied.
     */
    private final CarPowerManager.CarPowerPolicyListener mCarPowerPolicyListener =
            new CarPowerManager.CarPowerPolicyListener() {
                @Override
                public void onPolicyChanged(CarPowerPolicy policy) {
                    int[] mEnabledComponents = policy.getEnabledComponents();
                    int[] mDisabledComponents = policy.getDisabledComponents();
                    mCarPowerPolicyId = policy.getPolicyId();

                    Log.d(TAG, "onPolicyChanged() mCarPowerPolicyId : " + mCarPowerPolicyId);

                    // The stored flag lets the log report a real OFF-to-ON or ON-to-OFF transition
                    // rather than every callback.
                    if ((!mDisplayPowerComponentState) && (policy.isComponentEnabled(PowerComponent.DISPLAY))) {
                        Log.d(TAG,
                                "onPolicyChanged() Display Power Component Change from OFF to ON : ");
                        mDisplayPowerComponentState = true;
                    } else if ((mDisplayPowerComponentState) && (!policy.isComponentEnabled(PowerComponent.DISPLAY))) {
                        Log.d(TAG,
                                "onPolicyChanged() Display Power Component Change from ON to OFF : ");
                        mDisplayPowerComponentState = false;
                    } else {
                        Log.d(TAG,
                                "onPolicyChanged() Display Power Component is Same as Before, state : "
                                        + mDisplayPowerComponentState);
                    }

                    for (int j : mEnabledComponents) {
                        Log.d(TAG, "onPolicyChanged() mEnabledComponents = " + j
                                + " , powerComponentToString : "
                                + PowerComponentUtil.powerComponentToString(j));
                    }
                    for (int k : mDisabledComponents) {
                        Log.d(TAG, "onPolicyChanged() mDisabledComponents = " + k
                                + " , powerComponentToString : "
                                + PowerComponentUtil.powerComponentToString(k));
                    }
                }
            };

    /**
     * Only ready=true is handled. initCarApi runs before mCarServiceReady is set, so a true flag
     * means the car manager and property manager exist. On PBV the settings are loaded first
     * because initPowerPolicyGroup and setInitialPowerPolicy both read mAVPowerState.
     */
    private final Car.CarServiceLifecycleListener mCarServiceLifecycleListener =
            new Car.CarServiceLifecycleListener() {
                @Override
                public void onLifecycleChanged(Car car, boolean ready) {
                    if (ready) {
                        Log.d(TAG, "CarService is " + (ready ? "ready." : "not ready."));
                        initCarApi(car);
                        mCarServiceReady = true;
                        if (mOEM == DrarilixPowerConstants.MODEL_PBV) {
                            setInitialSetupState(); // ADM / STR / RTC APP state
                            initPowerPolicyGroup();
                            setInitialPowerPolicy();
                        }
                    }
                }
            };

    /**
     * Screen off maps to OFF_STATE with the backlight off. Screen on maps to the screensaver state
     * when the AV setting is POWEROFF, otherwise to ON_STATE, with the backlight on. The backlight
     * packet goes out on this thread, ahead of the queued display change.
     */
    private final BroadcastReceiver mScreenInteractiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int mPrevMainOemDisplayState;

            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                int oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.OFF_STATE;
                mPrevMainOemDisplayState = mMainOemDisplayState;

                Log.d(TAG, "onReceive Intent.ACTION_SCREEN_OFF "
                        + ",  prevMainOemDisplayState : " + mPrevMainOemDisplayState);

                setDisplayStateInner(oemdisplaystate);
                requestBackLightControl(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                int oemdisplaystate;
                mPrevMainOemDisplayState = mMainOemDisplayState;

                if (mAVPowerState == PowerHalProtocol.AVPowerState.POWEROFF) {
                    oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.OFF_SCREENSAVER_STATE;
                } else {
                    oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.ON_STATE;
                }

                Log.d(TAG, "onReceive Intent.ACTION_SCREEN_ON " + ",  prevMainOemDisplayState : "
                        + mPrevMainOemDisplayState);

                setDisplayStateInner(oemdisplaystate);
                requestBackLightControl(true);
            }
        }
    };

    /**
     * Notifies every registered listener with the new state under mLock. A RemoteException from
     * one client is printed and the loop continues with the rest. The same routine serves the
     * plain list and the snapshot of completion listeners.
     */
    private void notifyOEMPowerStateChanged(
            DrarilixPowerManagerCallbackList<IOEMPowerStateListener> listenerList, int newState,
            boolean usecompletion) {
        synchronized (mLock) {
            int numClients = listenerList.beginBroadcast();
            Log.d(TAG, "notifyOEMPowerStateChanged :: The Number of Clients for OemPowerStateChange "
                    + (usecompletion ? "withCompletion" : "") + " : " + numClients);

            for (int idx = 0; idx < numClients; idx++) {
                IOEMPowerStateListener listener = listenerList.getBroadcastItem(idx);
                try {
                    listener.onPowerStateChanged(newState);
                } catch (RemoteException exception) {
                    exception.printStackTrace();
                }
            }
            listenerList.finishBroadcast();
        }
    }

    /**
     * Same broadcast pattern for AV power listeners. It is called before the AV value is
     * validated, so listeners receive whatever value was requested.
     */
    private void notifyOEMAvPowerStateChanged(int newState) {
        synchronized (mLock) {
            int numClients = mDrarilixAvPowerStateClients.beginBroadcast();
            Log.d(TAG,
                    "notifyOEMAvPowerStateChanged :: The Number of Clients for OemAvPowerStateChange : "
                            + numClients);
            for (int idx = 0; idx < numClients; idx++) {
                IOEMAvPowerStateListener listener =
                        mDrarilixAvPowerStateClients.getBroadcastItem(idx);
                try {
                    listener.onAvPowerStateChanged(newState);
                } catch (RemoteException exception) {
                    exception.printStackTrace();
                }
            }
            mDrarilixAvPowerStateClients.finishBroadcast();
        }
    }

    /**
     * Passes the display id alongside the state so listeners can tell which display changed.
     */
    private void notifyOemDisplayStateChanged(int displayId, int newState) {
        synchronized (mLock) {
            int numClients = mDrarilixDisplayClients.beginBroadcast();
            Log.d(TAG,
                    "notifyOemDisplayStateChanged :: The Number of Clients for OemDisplayStateChange : "
                            + numClients);
            for (int idx = 0; idx < numClients; idx++) {
                IOEMDisplayListener listener =
                        mDrarilixDisplayClients.getBroadcastItem(idx);
                try {
                    listener.onDisplayStateChanged(displayId, newState);
                } catch (RemoteException exception) {
                    exception.printStackTrace();
                }
            }
            mDrarilixDisplayClients.finishBroadcast();
        }
    }

    /**
     * Does nothing but log until initCarApi has obtained the car power manager, so policies
     * requested earlier are lost unless a later step reapplies them.
     */
    public void applyOEMPowerPolicy(String policyId) {
        if (mCarPowerManager == null) {
            Log.d(TAG, "power policy not applyed before CarService is ready, policyId : " + policyId);
            return;
        }
        mCarPowerManager.applyPowerPolicy(policyId);
        Log.d(TAG, "power policy applyed , policyId : " + policyId);
    }

    /**
     * Like applyOEMPowerPolicy, a no-op before the car power manager exists.
     */
    private void setOEMPowerPolicyGroup(String policyGroupId) {
        if (mCarPowerManager == null) {
            Log.d(TAG, "power policy group not set before CarService is ready : " + policyGroupId);
            return;
        }
        mCarPowerManager.setPowerPolicyGroup(policyGroupId);
    }

    /**
     * Maps car power states to names for logs only; unmatched values give "unknown".
     */
    private String listenerstatetoString(int state) {
        switch (state) {
            case CarPowerManager.STATE_INVALID:
                return "STATE_INVALID";
            case CarPowerManager.STATE_WAIT_FOR_VHAL:
                return "STATE_WAIT_FOR_VHAL";
            case CarPowerManager.STATE_SUSPEND_ENTER:
                return "STATE_SUSPEND_ENTER";
            case CarPowerManager.STATE_SUSPEND_EXIT:
                return "STATE_SUSPEND_EXIT";
            case CarPowerManager.STATE_SHUTDOWN_ENTER:
                return "STATE_SHUTDOWN_ENTER";
            case CarPowerManager.STATE_ON:
                return "STATE_ON";
            case CarPowerManager.STATE_SHUTDOWN_PREPARE:
                return "STATE_SHUTDOWN_PREPARE";
            case CarPowerManager.STATE_SHUTDOWN_CANCELLED:
                return "STATE_SHUTDOWN_CANCELLED";
            case CarPowerManager.STATE_HIBERNATION_ENTER:
                return "STATE_HIBERNATION_ENTER";
            case CarPowerManager.STATE_HIBERNATION_EXIT:
                return "STATE_HIBERNATION_EXIT";
            case CarPowerManager.STATE_PRE_SHUTDOWN_PREPARE:
                return "STATE_PRE_SHUTDOWN_PREPARE";
            case CarPowerManager.STATE_POST_SUSPEND_ENTER:
                return "STATE_POST_SUSPEND_ENTER";
            case CarPowerManager.STATE_POST_SHUTDOWN_ENTER:
                return "STATE_POST_SHUTDOWN_ENTER";
            case CarPowerManager.STATE_POST_HIBERNATION_ENTER:
                return "STATE_POST_HIBERNATION_ENTER";
            default:
                return "unknown";
        }
    }

    /**
     * Routes the car property changes this service tracks to their handlers; any other property id
     * is ignored.
     */
    public void handleCarPowerPropertyChanged(int propertyId, CarPropertyValue value) {
        Log.d(TAG, "handleCarPowerPropertyChanged Debugging:::   propertyId : "
                + VehiclePropertyIds.toString(propertyId) + ", mCarPowerListenerState : "
                + listenerstatetoString(mCarPowerListenerState) + "(" + mCarPowerListenerState
                + ") , value : " + value);

        switch (propertyId) {
            case VehiclePropertyIds.ID_VENDOR_ACC_STATE:
                handleACCPropertyChanged(value);
                break;

            case VehiclePropertyIds.ID_CAN_CLU_WELCOMSTARTREQ:
            case VehiclePropertyIds.ID_CAN_HU_WELCOMREADY:
                handleWelcomPropertychanged(propertyId, value);
                break;

            case VehiclePropertyIds.ID_CAN_RSPA_MODSTA_SMK:
                handleRMTPropertyChanged(value);
                break;

            case VehiclePropertyIds.ID_PRTC_VEHICLE_HW_WIRE_DOOR_OPEN_STATUS_M:
                handleDoorOpenPropertyChanged(value);
                break;

            default:
                break;
        }
    }

    /**
     * Example: from -1, a value of 0 is stored silently; from -1, a value of 1 is logged as a
     * change; 1 followed by 1 is ignored. The value must be an Integer, or the cast throws
     * ClassCastException.
     */
    private void handleACCPropertyChanged(CarPropertyValue carPropvalue) {
        int mPrev = mAcc;
        int mCurrent = (int) carPropvalue.getValue();

        /* default value(-1) to 0, just initialize only */
        if ((mPrev == -1) && (mCurrent == 0)) {
            Log.d(TAG, "handleACCPropertyChanged :: mAcc state is initilized as a default value");
            mAcc = mCurrent;
            return;
        }
        if (mPrev == mCurrent) {
            Log.d(TAG, "handleACCPropertyChanged :: mAcc state is same as before");
            return;
        }
        mAcc = mCurrent;
        Log.d(TAG, "handleACCPropertyChanged :: ACC value changed from Previous Value : " + mPrev
                + ", to Current Value : " + mCurrent);
    }

    /**
     * Tracks two welcome-related properties with the same initialise, same-as-before or changed
     * logic as the other handlers.
     */
    private void handleWelcomPropertychanged(int propretyId, CarPropertyValue carPropvalue) {
        switch (propretyId) {
            case VehiclePropertyIds.ID_CAN_CLU_WELCOMSTARTREQ:
                int mPrev = mWelcomStartReq;
                int mCurrent = (int) carPropvalue.getValue();

                /* default value(-1) to 0, just initialize only */
                if (mWelcomStartReq == -1 && (mCurrent == 0)) {
                    Log.d(TAG, "handleWelcomPropertychanged - mWelcomStartReq state is initilized as a default value (0)");
                    mWelcomStartReq = mCurrent;
                } else if (mWelcomStartReq == mCurrent) {
                    Log.d(TAG, "handleWelcomPropertychanged - mWelcomStartReq state is same as before");
                } else {
                    Log.d(TAG, "handleWelcomPropertychanged - mWelcomStartReq state is changed from Prev Value(" + mPrev + ") to Current Value(" + mCurrent + ")");
                    mWelcomStartReq = mCurrent;
                }

                // For PBV the start request only adds log lines here; it changes no state.
                if (mOEM == DrarilixPowerConstants.MODEL_PBV) {
                    if (mWelcomStartReq == DrarilixPowerConstants.WelcomeStartCLUState.WELCOME_START) {
                        Log.d(TAG, "handleWelcomPropertychanged Welcome might be Started ");
                    } else if (mWelcomStartReq == DrarilixPowerConstants.WelcomeStartCLUState.GOODBYE_START) {
                        Log.d(TAG,
                                "handleWelcomPropertychanged, Goodbye might be Started from ADM or WaitDoorOpen , Current Oem Power State : "
                                        + (mCurrentOemPowerState != null
                                                ? mCurrentOemPowerState.stateToString() : null));
                    }
                }
                break;
            case VehiclePropertyIds.ID_CAN_HU_WELCOMREADY:
                // mPrev and mCurrent were declared in the first case; switch cases share one
                // scope, so they are reassigned here.
                mPrev = mWelcomeReady;
                mCurrent = (int) carPropvalue.getValue();

                /* default value(-1) to 0, just initialize only */
                if (mWelcomeReady == -1 && (mCurrent == 0)) {
                    Log.d(TAG, "handleWelcomPropertychanged - mWelcomeReady state is initilized as a default value (0)");
                    mWelcomeReady = mCurrent;
                }
                else if (mWelcomeReady == mCurrent) {
                    Log.d(TAG, "handleWelcomPropertychanged - mWelcomeReady state is same as before");
                } else {
                    Log.d(TAG, "handleWelcomPropertychanged - mWelcomeReady state is changed from PrevWelComReady(" + mPrev + ") to CurrentWelcomReady(" + mCurrent + ")");
                    mWelcomeReady = mCurrent;
                }
                break;
            default:
                Log.d(TAG, "handleWelcomPropertychanged - not allowed VehiclePropertyIds.");
                break;
        }
    }

    /**
     * Same -1 to 0 initialisation and duplicate filtering as handleACCPropertyChanged, applied to
     * mRMT.
     */
    private void handleRMTPropertyChanged(CarPropertyValue carPropvalue) {
        int mPrev = mRMT;
        int mCurrent = (int) carPropvalue.getValue();

        /* default value(-1) to 0, just initialize only */
        if ((mPrev == -1) && (mCurrent == 0)) {
            Log.d(TAG, "handleRMTPropertyChanged RMT state is initilized as a default value (0)");
            mRMT = mCurrent;
            return;
        }
        if (mPrev == mCurrent) {
            Log.d(TAG, "handleRMTPropertyChanged RMT state is same as before");
            return;
        }
        mRMT = mCurrent;
        Log.d(TAG, "handleRMTPropertyChanged, RMT value changed from Previous Value : " + mPrev + ", to Current Value : " + mCurrent);
    }

    /**
     * Same filtering as the other property handlers, with one further check once the value has
     * really changed.
     */
    private void handleDoorOpenPropertyChanged(CarPropertyValue carPropvalue) {
        int mPrev = mDoor;
        int mCurrent = (int) carPropvalue.getValue();

        /* default value(-1) to 0, just initialize only */
        if ((mPrev == -1) && (mCurrent == 0)) {
            Log.d(TAG, "handleDoorOpenPropertyChanged Door state is initilized as a default value (0)");
            mDoor = mCurrent;
            return;
        }

        if (mPrev == mCurrent) {
            Log.d(TAG, "handleDoorOpenPropertyChanged Door state is same as before");
            return;
        }
        mDoor = mCurrent;
        Log.d(TAG, "handleDoorOpenPropertyChanged :: mDoor value changed from Previous Value : " + mPrev + ", to Current Value : " + mCurrent);

        // Logs a door opening that happens in the welcome state on PBV; it takes no action.
        if (mOEM == DrarilixPowerConstants.MODEL_PBV) {
            if (mDoor == DrarilixPowerConstants.DoorStatus.DOOR_OPEN && mCurrentOemPowerState != null
                    && mCurrentOemPowerState.mState == DrarilixPowerConstants.OemPowerState.STATE_WELCOME) {
                Log.d(TAG, "handleDoorOpenPropertyChanged, Goodbye might be Started from Welcome");
            }
        }
    }

    /**
     * Builds the state snapshot on the caller's thread, so the policy id reflects the AV and
     * battery values at the moment the state arrives, not when the handler processes it.
     */
    private MpmsState makeOemPowerState(int oempowerstate, int reason, boolean simulate) {
        String powerPolicy = getOemPowerPolicy(oempowerstate);

        Log.d(TAG, "makeOemPowerState ::  oempowerstate : " + DrarilixPowerConstants.OemPowerState.stateToString(
                oempowerstate) + ", reason : " + PowerHalProtocol.PwrStateChangeReason.toString(
                reason) + " , powerPolicy : " + powerPolicy + " , mBatt9Vstatus : " + mBatt9Vstatus
                + " , mCarPowerListenerState : " + listenerstatetoString(mCarPowerListenerState)
                + "(" + mCarPowerListenerState + ") , mOEM : " + mOEM);

        return new MpmsState(oempowerstate, reason, powerPolicy, mCarPowerListenerState, mOEM);
    }

    /**
     * Maps an OEM state to a policy id. Example: STATE_ADM with battery LOW gives the ADM
     * low-voltage policy whatever the AV state. STATE_NORMAL with mAVPowerState still -1 gives
     * "policy_id_none". States with no case, such as pre-system-off, also give "policy_id_none".
     */
    private String getOemPowerPolicy(int oempowerstate) {
        String powerPolicy = "policy_id_none";
        switch (oempowerstate) {
            case DrarilixPowerConstants.OemPowerState.STATE_NORMAL:
                if (mAVPowerState == PowerHalProtocol.AVPowerState.AVON) {
                    powerPolicy = "policy_id_oem_on_av_on_mode";
                } else if (mAVPowerState == PowerHalProtocol.AVPowerState.AVOFF) {
                    powerPolicy = "policy_id_oem_on_av_off_mode";
                } else if (mAVPowerState == PowerHalProtocol.AVPowerState.POWEROFF) {
                    powerPolicy = "policy_id_oem_on_power_off_screensaver_mode";
                }
                break;
            case DrarilixPowerConstants.OemPowerState.STATE_WELCOME:
                powerPolicy = "policy_id_oem_welcome_mode";
                break;
            case DrarilixPowerConstants.OemPowerState.STATE_ADM:
                if (mBatt9Vstatus == PowerHalProtocol.Batt9VStatus.BATTERY_VOLATAGE_LOW) {
                    powerPolicy = "policy_id_oem_adm_battery_voltage_low_mode";
                } else if (mAVPowerState == PowerHalProtocol.AVPowerState.AVON) {
                    powerPolicy = "policy_id_oem_adm_av_on_mode";
                } else if (mAVPowerState == PowerHalProtocol.AVPowerState.AVOFF) {
                    powerPolicy = "policy_id_oem_adm_av_off_mode";
                } else if (mAVPowerState == PowerHalProtocol.AVPowerState.POWEROFF) {
                    powerPolicy = "policy_id_oem_adm_power_off_screensaver_mode";
                }
                break;
            case DrarilixPowerConstants.OemPowerState.STATE_WAIT_DOOR_OPEN:
                if (mBatt9Vstatus == PowerHalProtocol.Batt9VStatus.BATTERY_VOLATAGE_LOW) {
                    powerPolicy = "policy_id_oem_waitdooropen_battery_voltage_low_mode";
                } else {
                    powerPolicy = "policy_id_oem_waitdooropen_mode";
                }
                break;
            case DrarilixPowerConstants.OemPowerState.STATE_GOODBYE:
                powerPolicy = "policy_id_oem_goodbye_mode";
                break;
            case DrarilixPowerConstants.OemPowerState.STATE_LOGIC_OFF:
                powerPolicy = "policy_id_oem_logic_off_mode";
                break;
            case DrarilixPowerConstants.OemPowerState.STATE_RMT_ENG:
                powerPolicy = "policy_id_oem_rmt_mode";
                break;
        }
        return powerPolicy;
    }

    /**
     * Sends {1, 0} to turn the backlight on and {0, 0} to turn it off; the second byte is fixed at
     * 0.
     */
    private void requestBackLightControl(boolean state) {
        byte controlType = 0;
        byte utilityMode = 0;

        if (state) {
            controlType = 1;
        } else {
            controlType = 0;
        }
        byte[] data = new byte[]{controlType, utilityMode};
        mOemMicomComunicationMgr.sendPacket("LCD_TURN_BACKLIGHT_C", data);
    }

    /**
     * With state true, type 0, 1 and 2 give control bytes 1, 2 and 4. Any other type leaves 0,
     * which is the same byte as off. Example: (true, 1) sends {2, 0}.
     */
    private void requestBackLightControl(boolean state, int type) {
        byte controlType = 0;
        byte utilityMode = 0;

        if (state) {
            switch (type) {
                case 0:
                    controlType = 1;
                    break;
                case 1:
                    controlType = 2;
                    break;
                case 2:
                    controlType = 4;
                    break;
            }
        } else {
            controlType = 0;
        }
        byte[] data = new byte[]{controlType, utilityMode};
        mOemMicomComunicationMgr.sendPacket("LCD_TURN_BACKLIGHT_C", data);
    }

    /**
     * Writes the completion report to the vehicle property. Only a PRESYSTEMOFF report clears the
     * deferred-report flag. There is no null check on mOemCarPowerPropertyMgr, so this must not
     * run before initCarApi has created it.
     */
    private void responseSystemOffComplete(int systemOffType) {
        Log.d(TAG, "responseSystemOffComplete , systemOffType :  " + systemOffType);
        if (systemOffType == PowerHalProtocol.PwrStateCompleteReport.PRESYSTEMOFF) {
            mNeedPreSystemOffCompletedReport = false;
        }

        mOemCarPowerPropertyMgr.setCarPowerProperty(
                VehiclePropertyIds.ID_PRTC_PWR_SYSTEM_OFF_COMPLETE_C, 0, systemOffType);
    }

    /**
     * Example: from -1, HIGH is stored without action, but LOW from -1 counts as a change and
     * applies the low-voltage policy. Once the car is ready the change is applied as a power
     * policy; before that the backlight is switched directly over the micom link.
     */
    public void onBatt9VstateChanged(int batt9VState) {
        int mPrev = mBatt9Vstatus;
        int mCurrent = batt9VState;

        /* default value(-1) to high, just initialize only */
        if ((mPrev == -1) && (mCurrent == PowerHalProtocol.Batt9VStatus.BATTERY_VOLATAGE_HIGH)) {
            Log.d(TAG, "onBatt9VstateChanged :: mBatt9Vstatus is initilized as a default value");
            mBatt9Vstatus = mCurrent;
            return;
        }

        if (mPrev == mCurrent) {
            Log.d(TAG, "onBatt9VstateChanged :: mBatt9Vstatus is same as before");
            return;
        }
        mBatt9Vstatus = mCurrent;
        Log.d(TAG, "onBatt9VstateChanged::  prev : " + PowerHalProtocol.Batt9VStatus.toString(mPrev)
                + " , current : " + PowerHalProtocol.Batt9VStatus.toString(mBatt9Vstatus));

        if (batt9VState == PowerHalProtocol.Batt9VStatus.BATTERY_VOLATAGE_LOW) {
            Log.d(TAG, "onBatt9VstateChanged under 9V --> apply low voltage power policy"
                    + "(Display, Audio OFF)  ,  mCarServiceReady : " + mCarServiceReady);
            if (mCarServiceReady) {
                applyOEMPowerPolicy("policy_id_battery_voltage_low");
            } else {
                requestBackLightControl(false);
            }
        } else if (batt9VState == PowerHalProtocol.Batt9VStatus.BATTERY_VOLATAGE_HIGH) {
            Log.d(TAG, "onBatt9VstateChanged over 9V --> apply high voltage power policy"
                    + "(Display, Audio ON)  ,  mCarServiceReady : " + mCarServiceReady);
            if (mCarServiceReady) {
                applyOEMPowerPolicy("policy_id_battery_voltage_high");
            } else {
                requestBackLightControl(true);
            }
        }
    }

    /**
     * A state of -1 is rejected. Any other value is snapshotted immediately and handed to the
     * handler thread.
     */
    public void onOemPowerStateChanged(int state, int reason, boolean simulate) {
        Log.d(TAG, "onOemPowerStateChanged ,  state : " + state + " , reason : " + reason
                + " , simulate : " + simulate);
        if (state == -1) {
            Log.d(TAG, "undefined oempowerstate was received --> not apply");
            return;
        }

        MpmsState mOemPowerState = makeOemPowerState(state, reason, simulate);
        mHandler.handleOemPowerStateChange(mOemPowerState);
    }

    public void onDisplayStateChanged(int displaystate) {
        Log.d(TAG, "onDisplayStateChanged ,  displaystate : " + DrarilixPowerConstants.OEMDisplayState.stateToString(
                displaystate));
        setDisplayStateInner(displaystate);
    }

    /**
     * Uses the display id of the service's own context and defers the change to the handler
     * thread, so display changes are applied in arrival order with the other queued work.
     */
    private void setDisplayStateInner(int displaystate) {
        int mDisplayId = mContext.getDisplayId();

        Log.d(TAG, "setDisplayStateInner ,  mDisplayId : " + mDisplayId + " , displaystate : "
                + DrarilixPowerConstants.OEMDisplayState.stateToString(displaystate));

        mHandler.handleOemDisplayStateChange(mDisplayId, displaystate);
    }

    /**
     * If the HAL manager is null the cached alarm string is kept unchanged.
     */
    public void checkCurrentRTCAlarm() {
        String prevSetRTC = mCurrentRTC;
        if (mDrarilixPowerHalMgr != null) {
            mCurrentRTC = mDrarilixPowerHalMgr.getRTCAlarm();
        }

        Log.d(TAG, "check CurrentRTCAlarm :" + " saved : " + prevSetRTC + ", current : " + mCurrentRTC);
    }

    /**
     * Programs the alarm at once and also stores the value as the manual alarm, so the next
     * post-suspend-enter programs the same value again before clearing it.
     */
    public void setRTCAlarmInnerforTest(int alarmsec) {
        Log.d(TAG, "setRTCAlarmInnerforTest , alarmsec : " + alarmsec);
        mDrarilixPowerHalMgr.setRTCAlarm(alarmsec);
        mRTCAlarmTime_manual = alarmsec;
    }

    /**
     * Durations in seconds: TYPE1 = 604800, TYPE2 = 300, TYPE3 = 600, TYPE4 = 36000. Any other
     * setup type returns -1.
     */
    public int getRTCAlarmTimeforSetupType(int setuptype) {
        switch (setuptype) {
            case DrarilixPowerConstants.RTCSetupState.OEM_RTC_ALARM_SETUP_TYPE1:
                return 3600 * 24 * 7; /* 1 week */
            case DrarilixPowerConstants.RTCSetupState.OEM_RTC_ALARM_SETUP_TYPE2:
                return 60 * 5; /*  5 min */
            case DrarilixPowerConstants.RTCSetupState.OEM_RTC_ALARM_SETUP_TYPE3:
                return 60 * 10; /* 10 min */
            case DrarilixPowerConstants.RTCSetupState.OEM_RTC_ALARM_SETUP_TYPE4:
                return 3600 * 10; /* 10 hours */
        }
        return -1;
    }

    /**
     * Returns -1 if the file is missing or an IOException occurs. Lines are concatenated without
     * separators before parsing. Only IOException is caught, so text that is not an int throws
     * NumberFormatException to the caller.
     */
    private int readThermalData() {
        BufferedReader br = null;
        int mTemperature = -1;

        File file = new File(SYSFS_THERMAL_ZONE_TEMPERATURE);
        if (file.exists()) {
            try {
                br = new BufferedReader(new FileReader(file));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                mTemperature = Integer.parseInt(sb.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Exception:" + e.getMessage());
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Exception:" + e);
                }
            }
        }
        return mTemperature;
    }

    /**
     * Fast path: when no completion listener is pending, the task runs at once on the calling
     * thread, normally the handler thread. Otherwise it runs later on a separate executor thread.
     */
    private void waitForCompletion(Runnable taskAtCompletion, long timeoutMs, long intervalMs) {
        boolean isComplete = false;
        synchronized (mLock) {
            isComplete = mListenersWeAreWaitingFor.isEmpty();
        }
        if (isComplete) {
            taskAtCompletion.run();
        } else {
            waitForCompletionAsync(taskAtCompletion, timeoutMs, intervalMs);
        }
    }

    /**
     * Example with timeout 1000 and interval 100: the loop waits up to 100 ms at a time,
     * rechecking the waiting set after each wait even without a signal. Once 100 ms or less
     * remains it makes a last wait and then runs the task regardless. With timeout 0 the first
     * wait is already the last, so the task runs almost immediately unless a listener finishes at
     * once.
     */
    private void waitForCompletionAsync(Runnable taskAtCompletion, long timeoutMs, long intervalMs) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            long startTimeMs = SystemClock.elapsedRealtime();
            while (true) {
                try {
                    // Compute wait timeout.
                    boolean isComplete = false;
                    long waitTimeMs = timeoutMs - (SystemClock.elapsedRealtime() - startTimeMs);
                    boolean isLastWait = true;
                    if (intervalMs > 0 && waitTimeMs > intervalMs) {
                        waitTimeMs = intervalMs;
                        isLastWait = false;
                    }

                    // Wait for the notification at most one interval at a time to re-check if all
                    // listeners report completion. That will compensate for potential disappearance
                    // of a listener without sending notification.
                    boolean isNotified = mListenerCompletionSem.tryAcquire(waitTimeMs,
                            TimeUnit.MILLISECONDS);
                    // Draining collapses several finished calls that arrived during one wait into
                    // a single recheck of the set.
                    mListenerCompletionSem.drainPermits();
                    // Runs on the executor thread after a timeout, so the task must not assume it
                    // runs on the handler thread.
                    if (!isNotified && isLastWait) {
                        Log.d(TAG,
                                "Waiting for listener completion is timeout(" + waitTimeMs + ")");
                        taskAtCompletion.run();
                        return;
                    } else {
                        // Check if all listeners report completion.
                        synchronized (mLock) {
                            isComplete = mListenersWeAreWaitingFor.isEmpty();
                        }
                        if (isComplete) {
                            Log.d(TAG, "All listeners completed");
                            taskAtCompletion.run();
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Thread interrupted while waiting for listener completion");
                    Thread.currentThread().interrupt();
                }
            }
        });
        // shutdown() lets the submitted task finish and then releases the thread.
        executor.shutdown();
    }

    /**
     * isSupportCompletion returns true for every state, so each finished call removes that
     * listener's binder. Removing a binder that is not waited on changes nothing but still
     * releases a permit.
     */
    private void handleListenerCompletion(int state, IOEMPowerStateListener listener) {
        if (isSupportCompletion(state)) {
            removeListenerFromWaitingList(listener.asBinder());
        }
    }

    private boolean isSupportCompletion(int state) {
        return true; // Every state supports completion currently.
    }

    /**
     * Drops the listener from both power lists. Only if it was a completion listener is it also
     * removed from the waiting set, so a pending wait does not keep counting on it.
     */
    private void doUnregisterListener(IOEMPowerStateListener listener) {
        mDrarilixPowerStateClients.unregister(listener);
        boolean found = mDrarilixPowerStateClientsWithCompletion.unregister(listener);
        if (found) {
            removeListenerFromWaitingList(listener.asBinder());
        }
    }

    /**
     * The permit is released after the lock is let go, so the waiting loop can take mLock to
     * recheck the set without contention from this call.
     */
    private void removeListenerFromWaitingList(IBinder binderListener) {
        synchronized (mLock) {
            mListenersWeAreWaitingFor.remove(binderListener);
        }
        mListenerCompletionSem.release();
    }

    private void setSystemSTRProperty(int strproperty) {
        Log.d(TAG, "Set SystemSTRProperty , property : " + strproperty);
        SystemProperties.set(DRARILIX_STR_SYSTEM_PROPERTY, Integer.toString(strproperty));
    }

    /**
     * Changes only later branch decisions; the managers already created keep the model they were
     * given.
     */
    public void setOEMInnerForTest(int brand) { // 각각의 OEM이 의미하는 nubmer를 알아야 함
        Log.d(TAG, "setOEMInnerForTest brand : " + brand);
        mOEM = brand;
    }

    /**
     * States other than ON, OFF and screensaver, for example -1, give an empty action and no
     * broadcast. The flags limit delivery to runtime-registered receivers, include background
     * receivers and prevent any receiver from aborting it.
     */
    private void broadcastOemDisplayState(int displaystate) { /* Intent Data 는 기획에 따라 결정 */
        String displayAction = "";
        if (displaystate == DrarilixPowerConstants.OEMDisplayState.ON_STATE) {
            displayAction = ACTION_OEM_SCREEN_ON;
        } else if (displaystate == DrarilixPowerConstants.OEMDisplayState.OFF_STATE) {
            displayAction = ACTION_OEM_SCREEN_OFF;
        } else if (displaystate == DrarilixPowerConstants.OEMDisplayState.OFF_SCREENSAVER_STATE) {
            displayAction = ACTION_OEM_SCREEN_OFF_SCREENSAVER;
        }

        if (displayAction.isEmpty()) {
            Log.d(TAG, "Do not Broadcast oemdisplay state ,  reason : displayAction is Empty.");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(displayAction);
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_NO_ABORT
                | Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);

        Log.d(TAG, "Broadcasting OemDisplayState Finished displayAction : " + displayAction);
    }

    /**
     * Writing the setting triggers the content observer, which re-reads it and pushes the STR
     * property to the vehicle.
     */
    public void setSTRSetupStateInner(int setupstate) {
        Log.d(TAG, "setSTRSetupStateInner setupstate : " + setupstate);
        mSTRSetupState = setupstate;
        Settings.Global.putInt(mContext.getContentResolver(), SETTING_OEM_STR_ENABLED,
                mSTRSetupState);
    }

    /**
     * Only the setting and cache change; the alarm is programmed from this value at the next
     * post-suspend-enter.
     */
    public void setRTCSetupStateInner(int setupstate) {
        Log.d(TAG, "setRTCSetupStateInner setupstate : " + setupstate);
        mRTCSetupState = setupstate;
        Settings.Global.putInt(mContext.getContentResolver(), SETTING_OEM_RTC_ALARM_SETUP,
                mRTCSetupState);
    }

    /**
     * Runs on the handler thread. It stores the new state, snapshots completion listeners into the
     * waiting set, notifies both listener groups, disables the RTC interrupt after an RTC wake-up,
     * and applies the policy if the car is ready. It then waits, with a per-state timeout, before
     * the state-specific follow-up.
     */
    private void doHandleOemPowerStateChange(MpmsState oempowerstate) {
        // Stored first so getOemPowerState and the car state listener see the new state during
        // notification. The follow-up task reads this field when it runs, so its log can show a
        // newer state if another change has arrived since.
        mCurrentOemPowerState = oempowerstate; // latest power state
        int mOemPowerState = oempowerstate.mState;
        String mOemPowePolicy = oempowerstate.mPolicyId;
        int mReason = oempowerstate.mReason;

        Log.d(TAG, "doHandleOemPowerStateChange ::: mOemPowerState : "
                + mCurrentOemPowerState.stateToString() + ", mOemPowePolicy : " + mOemPowePolicy
                + ", Reason : " + PowerHalProtocol.PwrStateChangeReason.toString(mReason)
                + " , mCarServiceReady : " + mCarServiceReady);

        int mTimeout = 0;
        boolean allowCompletion = false;

        // A temporary list holds a snapshot of the completion listeners. Notifying from it keeps
        // the long broadcast off the registered list; it is killed right after, and its death
        // action does nothing.
        DrarilixPowerManagerCallbackList<IOEMPowerStateListener> completingBinderListeners =
                new DrarilixPowerManagerCallbackList<>(
                        l -> {
                        }
                );

        synchronized (mLock) {
            // Clearing the set means completions still owed for an earlier state are no longer
            // tracked; from here on the set holds only this state's listeners.
            mListenersWeAreWaitingFor.clear();
            if (isSupportCompletion(mOemPowerState)) {
                allowCompletion = true;
            }

            int idx = mDrarilixPowerStateClientsWithCompletion.beginBroadcast();
            while (idx-- > 0) {
                IOEMPowerStateListener listener =
                        mDrarilixPowerStateClientsWithCompletion.getBroadcastItem(idx);
                completingBinderListeners.register(listener);
                if (allowCompletion) {
                    mListenersWeAreWaitingFor.add(listener.asBinder());
                }
            }
            mDrarilixPowerStateClientsWithCompletion.finishBroadcast();
        }
        // Drops permits released by earlier finished calls so they cannot wake the new wait before
        // any listener has seen this state.
        mListenerCompletionSem.drainPermits();

        // Plain listeners are told first, then completion listeners. A completion listener that
        // calls finished during its callback is removed from the set before the wait begins.
        notifyOEMPowerStateChanged(mDrarilixPowerStateClients, mOemPowerState, false);
        notifyOEMPowerStateChanged(completingBinderListeners, mOemPowerState, true);
        completingBinderListeners.kill();

        if (mReason == PowerHalProtocol.PwrStateChangeReason.REASON_WAKEUP_RTC) {
            Log.d(TAG, "Wake Up Reason : RTC --> Disable Alarm Interrupt");
            mDrarilixPowerHalMgr.disableAlarmInterrupt();
        }

        // Timeouts are 1000 ms for waiting-for-door-open and 90000 ms for pre-system-off. Every
        // other state uses 0, so its follow-up runs right away when no listener is pending, and
        // after one zero-length wait otherwise.
        if (oempowerstate.mState == DrarilixPowerConstants.OemPowerState.STATE_LOGIC_OFF) {
            Log.d(TAG, "Need to Debug");
        } else if (oempowerstate.mState == DrarilixPowerConstants.OemPowerState.STATE_WAIT_DOOR_OPEN) {
            mTimeout = 1000;
        } else if (oempowerstate.mState == DrarilixPowerConstants.OemPowerState.STATE_PRE_SYSTEM_OFF) {
            mTimeout = 90000; //90sec / 1.5min
        }

        // The policy is applied before listeners have finished, not in the follow-up. Before the
        // car is ready it is skipped and setInitialPowerPolicy re-derives it later.
        if (mCarServiceReady && (!mOemPowePolicy.equals("policy_id_none"))) {
            applyOEMPowerPolicy(mOemPowePolicy);
        }

        // Follow-up once listeners are done or the wait has timed out. Normal mode on PBV sets the
        // display and turns on the backlight, welcome turns on the backlight,
        // waiting-for-door-open moves the display to the screensaver state, and pre-system-off
        // reports completion now or defers it.
        Runnable taskAtCompletion = () -> {
            Log.d(TAG, "All listeners completed for OemPower state : "
                    + mCurrentOemPowerState.stateToString());

            if (isSupportCompletion(mOemPowerState)) {
                if (oempowerstate.mState == DrarilixPowerConstants.OemPowerState.STATE_NORMAL) {
                    if (mOEM == DrarilixPowerConstants.MODEL_PBV) {
                        int oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.ON_STATE;
                        if (mAVPowerState == PowerHalProtocol.AVPowerState.POWEROFF) {
                            oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.OFF_SCREENSAVER_STATE;
                        }

                        Log.d(TAG, "Normal On Mode :: OEM Display State set as " + DrarilixPowerConstants.OEMDisplayState.stateToString(oemdisplaystate));
                        setDisplayStateInner(oemdisplaystate);
                        Log.d(TAG, "request BackLight On - reason : Power State was chagned as Normal On Mode");
                        requestBackLightControl(true);
                    }
                } else if (oempowerstate.mState == DrarilixPowerConstants.OemPowerState.STATE_WELCOME) {
                    Log.d(TAG, "request BackLight On - reason : Power State was chagned as Welcome Mode :: ");
                    requestBackLightControl(true);
                } else if (oempowerstate.mState == DrarilixPowerConstants.OemPowerState.STATE_WAIT_DOOR_OPEN) {
                    Log.d(TAG, "after waiting IVI Update popup response, we will change oemdisplay state to OFF_SCREENSAVER_STATE");
                    int oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.OFF_SCREENSAVER_STATE;
                    setDisplayStateInner(oemdisplaystate);
                } else if (oempowerstate.mState == DrarilixPowerConstants.OemPowerState.STATE_PRE_SYSTEM_OFF) {
                    // If the car has not yet reached a shutdown, suspend or hibernation ENTER
                    // state, the report is deferred through the flag and sent by onStateChanged;
                    // otherwise it goes out immediately.
                    if ((mCarPowerListenerState != CarPowerManager.STATE_SHUTDOWN_ENTER) && (mCarPowerListenerState != CarPowerManager.STATE_SUSPEND_ENTER) && (mCarPowerListenerState != CarPowerManager.STATE_HIBERNATION_ENTER)) {
                        mNeedPreSystemOffCompletedReport = true;
                    } else {
                        responseSystemOffComplete(
                                PowerHalProtocol.PwrStateCompleteReport.PRESYSTEMOFF);
                    }
                }
            }
        };

        // Rechecks the waiting set every 100 ms within the state's timeout.
        waitForCompletion(taskAtCompletion, mTimeout, 100 /* check interval */);
    }

    /**
     * Notifies AV listeners first, then, for AVON, AVOFF or POWEROFF only, stores the value,
     * writes the setting, applies the matching policy and group, and finally writes the vehicle AV
     * property. Before the car is ready the policy and group calls do nothing.
     */
    private void doHandleOemAvPowerStateChange(int oemavpowerstate) {
        int prevAVPowerState = mAVPowerState;

        Log.d(TAG, "doHandleOemAvPowerStateChange ::: prevAVPowerState : " + prevAVPowerState
                + " , currentAVPowerState : " + oemavpowerstate + " , mMainOemDisplayState : "
                + mMainOemDisplayState);

        notifyOEMAvPowerStateChanged(oemavpowerstate);

        /***
         * - app service로 들어오는 av power setting 값을 handling 하고,
         * - CPMS에 Power Policy 를 적용
         */

        if (oemavpowerstate == PowerHalProtocol.AVPowerState.AVON) {
            mAVPowerState = oemavpowerstate;
            // Writing the setting fires the content observer, which re-reads the same value into
            // mAVPowerState.
            Settings.Global.putInt(mContext.getContentResolver(), SETTING_OEM_AV_POWER,
                    mAVPowerState);
            applyOEMPowerPolicy("policy_id_oemAvOn");
            setOEMPowerPolicyGroup("vendor_power_policy_group_avon");
        } else if (oemavpowerstate == PowerHalProtocol.AVPowerState.AVOFF) {
            mAVPowerState = oemavpowerstate;
            Settings.Global.putInt(mContext.getContentResolver(), SETTING_OEM_AV_POWER,
                    mAVPowerState);
            applyOEMPowerPolicy("policy_id_oemAvOff");
            setOEMPowerPolicyGroup("vendor_power_policy_group_avoff");
        } else if (oemavpowerstate == PowerHalProtocol.AVPowerState.POWEROFF) {
            // With POWEROFF the policy depends on the display state already handled. oemAvPowerOff
            // queues its display change before this AV change, so that display state is already
            // set here. A display state of ON or -1 sets neither a policy nor a group.
            mAVPowerState = oemavpowerstate;
            Settings.Global.putInt(mContext.getContentResolver(), SETTING_OEM_AV_POWER,
                    mAVPowerState);
            if (mMainOemDisplayState == DrarilixPowerConstants.OEMDisplayState.OFF_STATE) {
                applyOEMPowerPolicy("policy_id_oemPowerOff");
                setOEMPowerPolicyGroup("vendor_power_policy_group_poweroff");
            } else if (mMainOemDisplayState == DrarilixPowerConstants.OEMDisplayState.OFF_SCREENSAVER_STATE) {
                applyOEMPowerPolicy("policy_id_oemPowerOff_ScreenSaver");
                setOEMPowerPolicyGroup("vendor_power_policy_group_poweroff_screensaver");
            }
        }

        // Read back only to log what the setting now holds.
        int mSettingProviderValue = Settings.Global.getInt(mContext.getContentResolver(),
                SETTING_OEM_AV_POWER, 2);
        Log.d(TAG, "check SettingProvider SETTING_OEM_AV_POWER   mSettingProviderValue : "
                + mSettingProviderValue);

        // Written for any requested value, even one not matched above, whenever the property
        // manager exists.
        if (mOemCarPowerPropertyMgr != null) {
            mOemCarPowerPropertyMgr.setCarPowerProperty(VehiclePropertyIds.ID_PRTC_PWR_AV_C, 0,
                    oemavpowerstate);
        }

    }

    /**
     * The new state is stored before the comparison, and a repeat of the current state stops here
     * with no notification or broadcast. On MAOS the screensaver state attaches the window and ON
     * detaches it, while OFF does neither. Listeners are notified before the intent broadcast goes
     * out.
     */
    private void doHandleOemDisplayStateChange(int displayId, int displayState) {
        int prevDisplayState = mMainOemDisplayState;
        Log.d(TAG, "doHandleOemDisplayStateChange ::: prevDisplayState : "
                + DrarilixPowerConstants.OEMDisplayState.stateToString(prevDisplayState) + " , currentdisplayState : "
                + DrarilixPowerConstants.OEMDisplayState.stateToString(displayState) + " , displayId : " + displayId
                + " , mCarServiceReady : " + mCarServiceReady);

        mMainOemDisplayState = displayState;
        if (prevDisplayState == mMainOemDisplayState) {
            Log.d(TAG, "OemDisplay State is Same as Before");
            return;
        }

        if (mOEM == DrarilixPowerConstants.MODEL_MAOS) {/* screen saver window handling */
            if (mMainOemDisplayState == DrarilixPowerConstants.OEMDisplayState.OFF_SCREENSAVER_STATE) {
                mOemDisplayControlMgr.attachWindow();
            } else if (mMainOemDisplayState == DrarilixPowerConstants.OEMDisplayState.ON_STATE) {
                mOemDisplayControlMgr.dettachWindow();
            }
        }

        notifyOemDisplayStateChanged(displayId, mMainOemDisplayState);
        broadcastOemDisplayState(mMainOemDisplayState);
    }

    /**
     * Immutable snapshot of one OEM power state change, carrying the policy and car state derived
     * when it was created.
     */
    public static final class MpmsState {
        public final int mState; /* oempowerstate */
        public final int mReason;
        public final String mPolicyId;
        public final int mCPMSState;
        public final int mOemInfo;

        public MpmsState(int oempowerstate, int changereason, String policyId,
                int carpowerlistenerstate, int oeminfo) {
            mState = oempowerstate;
            mPolicyId = policyId;
            mReason = changereason;
            mCPMSState = getCPMSState(carpowerlistenerstate);
            mOemInfo = oeminfo;
        }

        /**
         * Reduces car power states to five codes: ON gives 1, resume-like states give 0, prepare
         * states give 2, ENTER states give 3 and POST states give 4. Hibernation and any other
         * state give -1; for example STATE_SUSPEND_ENTER gives 3.
         */
        public int getCPMSState(int carpowerlistenerstate) {
            switch (carpowerlistenerstate) {
                case CarPowerManager.STATE_ON:
                    return 1; /* CarPower ON */
                case CarPowerManager.STATE_WAIT_FOR_VHAL:
                case CarPowerManager.STATE_SHUTDOWN_CANCELLED:
                case CarPowerManager.STATE_SUSPEND_EXIT:
                    return 0; /* CarPower RESUME */
                case CarPowerManager.STATE_SHUTDOWN_PREPARE:
                case CarPowerManager.STATE_PRE_SHUTDOWN_PREPARE:
                    return 2; /* CarPower PREPARE for SysOFF */
                case CarPowerManager.STATE_SHUTDOWN_ENTER:
                case CarPowerManager.STATE_SUSPEND_ENTER:
                    return 3; /* CarPower ENTER for SysOFF */
                case CarPowerManager.STATE_POST_SUSPEND_ENTER:
                case CarPowerManager.STATE_POST_SHUTDOWN_ENTER:
                    return 4; /* CarPower Post ENTER for SySOFF  */
                default:
                    return -1;
            }
        }

        public String stateToString() {
            return DrarilixPowerConstants.OemPowerState.stateToString(mState);
        }
    }

    /**
     * Binder entry points. Registration methods reject a null listener with
     * IllegalArgumentException, which is reported back to the caller. State-changing calls only
     * queue work on the handler thread.
     */
    private final IBinder drarilixPowerService = new IDrarilixPower.Stub() {
        @Override
        public void registerListener(IOEMPowerStateListener listener) {
            Log.d(TAG, "registerListener called");
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }
            mDrarilixPowerStateClients.register(listener);
        }

        // The package name is only logged; the listener goes into the completion list and is
        // waited for on every later state change.
        @Override
        public void registerListenerWithCompletion(IOEMPowerStateListener listener, String packageName) {
            Log.d(TAG, "registerListenerWithCompletion , pkgname : " + packageName);
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }
            mDrarilixPowerStateClientsWithCompletion.register(listener);
        }

        @Override
        public void unregisterListener(IOEMPowerStateListener listener) {
            Log.d(TAG, "unregisterListener called");
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }
            doUnregisterListener(listener);
        }

        // Removes the listener from the current waiting set whatever state number it reports,
        // since every state supports completion.
        @Override
        public void finished(int state, IOEMPowerStateListener listener, String pkgName) {
            Log.d(TAG, "finished called pkgName : " + pkgName);
            handleListenerCompletion(state, listener);
        }

        @Override
        public void addAvPowerStateListener(IOEMAvPowerStateListener listener) {
            Log.d(TAG, "addAvPowerStateListener called");
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }
            mDrarilixAvPowerStateClients.register(listener);
        }

        @Override
        public void removeAvPowerStateListener(IOEMAvPowerStateListener listener) {
            Log.d(TAG, "removeAvPowerStateListener called");
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }
            mDrarilixAvPowerStateClients.unregister(listener);
        }

        @Override
        public void registerDisplayStateListener(IOEMDisplayListener listener) {
            Log.d(TAG, "registerDisplayStateListener called  listener : " + listener);
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }
            mDrarilixDisplayClients.register(listener);
        }

        @Override
        public void unregisterDisplayStateListener(IOEMDisplayListener listener) {
            Log.d(TAG, "unregisterDisplayStateListener called");
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }
            mDrarilixDisplayClients.unregister(listener);
        }

        // Changes only the AV state; the display state is left as it is.
        @Override
        public void oemAvOn() {
            Log.d(TAG, "oemAvOn");
//        1. AV Power State offAV-> onAV
            mHandler.handleOemAvPowerStateChange(PowerHalProtocol.AVPowerState.AVON);
        }

        @Override
        public void oemAvOff() {
            Log.d(TAG, "oemAvOff");
//        1. AV Power State onAV-> offAV
            mHandler.handleOemAvPowerStateChange(PowerHalProtocol.AVPowerState.AVOFF);
        }

        // The display message is queued before the AV message, so the handler turns the display on
        // before AVON is applied.
        @Override
        public void oemAvPowerOn() {
            int oemdisplaystate; // display state
            int prevMainOemDisplayState = mMainOemDisplayState;

            oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.ON_STATE;// 화면도 같이 켬
            Log.d(TAG, "oemAvPowerOn ,  prevMainOemDisplayState : " + prevMainOemDisplayState
                    + " , ChangedDisplayState : " + oemdisplaystate);

            int mDisplayId = mContext.getDisplayId();
            mHandler.handleOemDisplayStateChange(mDisplayId, oemdisplaystate);
            mHandler.handleOemAvPowerStateChange(PowerHalProtocol.AVPowerState.AVON);
        }

        // MAOS uses OFF_STATE and PBV uses the screensaver state. Any other model passes -1, which
        // is stored, sent to display listeners and not broadcast; POWEROFF then finds display -1
        // and sets no policy or group.
        @Override
        public void oemAvPowerOff() {
            int oemdisplaystate;
            int prevMainOemDisplayState = mMainOemDisplayState;
            if (mOEM == DrarilixPowerConstants.MODEL_MAOS) {
                oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.OFF_STATE;
            } else if (mOEM == DrarilixPowerConstants.MODEL_PBV) {
                oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.OFF_SCREENSAVER_STATE;
            } else {
                oemdisplaystate = -1;
            }

            Log.d(TAG, "oemAvPowerOff ,  prevMainOemDisplayState : " + prevMainOemDisplayState
                    + " , ChangedDisplayState : " + oemdisplaystate);
            int mDisplayId = mContext.getDisplayId();
            mHandler.handleOemDisplayStateChange(mDisplayId, oemdisplaystate);
            mHandler.handleOemAvPowerStateChange(PowerHalProtocol.AVPowerState.POWEROFF);
        }

        @Override
        public void oemDisplayOn() {
            int oemdisplaystate; // display state
            int prevMainOemDisplayState = mMainOemDisplayState;
            oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.ON_STATE;
            Log.d(TAG, "oemDisplayOn ,  prevMainOemDisplayState : " + prevMainOemDisplayState
                    + " , ChangedDisplayState : " + oemdisplaystate);

            int mDisplayId = mContext.getDisplayId();
            mHandler.handleOemDisplayStateChange(mDisplayId, oemdisplaystate);
        }

        // Switches to the screensaver state, not OFF_STATE, so on MAOS the screensaver window is
        // attached.
        @Override
        public void oemDisplayOff() {
            int oemdisplaystate;
            int prevMainOemDisplayState = mMainOemDisplayState;
            oemdisplaystate = DrarilixPowerConstants.OEMDisplayState.OFF_SCREENSAVER_STATE;
            Log.d(TAG, "oemDisplayOff ,  prevMainOemDisplayState : " + prevMainOemDisplayState
                    + " , ChangedDisplayState : " + oemdisplaystate);

            int mDisplayId = mContext.getDisplayId();
            mHandler.handleOemDisplayStateChange(mDisplayId, oemdisplaystate);
        }

        // Getters read the cached fields directly on the binder thread, so a change still queued
        // on the handler may not be visible yet.
        @Override
        public int getOemAvPowerState() {
            Log.d(TAG, "getOemAVPowerState");
            return mAVPowerState;
        }

        @Override
        public int getOemPowerState() {
            Log.d(TAG, "getOemPowerState");
            if (mCurrentOemPowerState == null) {
                return -1;
            } else {
                return mCurrentOemPowerState.mState;
            }
        }

        @Override
        public int getOemDisplayState() {
            Log.d(TAG, "getOemDisplayState");
            return mMainOemDisplayState;
        }

        @Override
        public int getADMSetupState() {
            Log.d(TAG, "getADMSetupState , mADMSetupState : " + mADMSetupState);
            return mADMSetupState;
        }

        // Writes the cache and setting and pushes the value to the vehicle property if it exists.
        // The settings observer then re-reads the value and pushes it again.
        @Override
        public void requestADMSetupState(int admstate) {
            Log.d(TAG, "requestADMSetupState ADM Req value : " + admstate);

            mADMSetupState = admstate;
            Settings.Global.putInt(mContext.getContentResolver(), SETTING_OEM_ADM_ENABLED,
                    mADMSetupState);

            if (mOemCarPowerPropertyMgr != null) {
                mOemCarPowerPropertyMgr.setCarPowerProperty(
                        VehiclePropertyIds.ID_PRTC_PWR_ADM_SETTING_ON_OFF_C, 0, mADMSetupState);
            }
        }

        // Accepts only the five listed keep reasons. The payload is {reason byte, KEEP_START}. The
        // flag is set even when the property manager does not yet exist, and other reasons are
        // only logged.
        @Override
        public void requestMicomPwrKeepStart(int mode) {
            Log.d(TAG, "requestMicomPwrKeepStart KeepReason : " + PowerHalProtocol.PwrStateKeepReason.toString(mode));

            switch (mode) {
                case PowerHalProtocol.PwrStateKeepReason.ACN_911_MODE:
                case PowerHalProtocol.PwrStateKeepReason.THEFT_TRACKING_MODE:
                case PowerHalProtocol.PwrStateKeepReason.RESERVATION_DOWNLOAD_MODE:
                case PowerHalProtocol.PwrStateKeepReason.SOS_RSA_MODE:
                case PowerHalProtocol.PwrStateKeepReason.CCS_SERVICE_MODE:
                    Log.d(TAG, "requestMicomPwrKeepStart ");
                    mMicomPwrKeepState = true;

                    byte[] data = new byte[]{(byte) mode,
                            PowerHalProtocol.PwrStateKeepAction.KEEP_START};
                    if (mOemCarPowerPropertyMgr != null) {
                        mOemCarPowerPropertyMgr.setCarPowerProperty(byte[].class,
                                VehiclePropertyIds.ID_PRTC_PWR_MICOM_STATE_KEEP_C, 0, data);
                    }
                    break;

                default:
                    Log.d(TAG, "requestMicomPwrKeepStart fail, not defined keep reasone, "
                            + " mode : " + mode);
                    break;
            }
        }

        // Mirror of the start request, sending KEEP_STOP and clearing the flag.
        @Override
        public void requestMicomPwrKeepStop(int mode) {
            Log.d(TAG, "requestMicomPwrKeepStop KeepReason : " + PowerHalProtocol.PwrStateKeepReason.toString(mode));

            switch (mode) {
                case PowerHalProtocol.PwrStateKeepReason.ACN_911_MODE:
                case PowerHalProtocol.PwrStateKeepReason.THEFT_TRACKING_MODE:
                case PowerHalProtocol.PwrStateKeepReason.RESERVATION_DOWNLOAD_MODE:
                case PowerHalProtocol.PwrStateKeepReason.SOS_RSA_MODE:
                case PowerHalProtocol.PwrStateKeepReason.CCS_SERVICE_MODE:
                    Log.d(TAG, "requestMicomPwrKeepStop ");
                    mMicomPwrKeepState = false;
                    byte[] data = new byte[]{(byte) mode,
                            PowerHalProtocol.PwrStateKeepAction.KEEP_STOP};
                    if (mOemCarPowerPropertyMgr != null) {
                        mOemCarPowerPropertyMgr.setCarPowerProperty(byte[].class,
                                VehiclePropertyIds.ID_PRTC_PWR_MICOM_STATE_KEEP_C, 0, data);
                    }
                    break;

                default:
                    Log.d(TAG, "requestMicomPwrKeepStop fail, not defined keep reasone, "
                            + " mode : " + mode);
                    break;
            }
        }

        // Only stores the value; it is handed unchanged to setRTCAlarm at the next
        // post-suspend-enter and then cleared.
        @Override
        public void setRTCAlarmTime(int sec) {
            Log.d(TAG, "setRTCAlarmTime ,  requested RTC Alarm time[miliseconds] : " + sec);
            mRTCAlarmTime_manual = sec;
        }

        // Shell commands are handled by the shell command object created in init(), with this stub
        // passed along.
        @Override
        public void onShellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
                String[] args, ShellCallback callback, ResultReceiver resultReceiver) {
            mShellCommand.exec(this, in, out, err, args, callback, resultReceiver);
        }

        // Prints the cached fields and the current state snapshot, or "null" if no power state has
        // been handled yet.
        @Override
        protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
            pw.println("*DrarilixPowerManagementService*");

            if (mCurrentOemPowerState != null) {
                pw.println("mCurrentOemPowerState.mState : " + mCurrentOemPowerState.mState);
                pw.println("mCurrentOemPowerState.mReason : " + mCurrentOemPowerState.mReason);
                pw.println("mCurrentOemPowerState.mPolicyId : " + mCurrentOemPowerState.mPolicyId);
                pw.println("mCurrentOemPowerState.mCPMSState : " + mCurrentOemPowerState.mCPMSState);
                pw.println("mCurrentOemPowerState.mOemInfo : " + mCurrentOemPowerState.mOemInfo);
            } else {
                pw.println("mCurrentOemPowerState : " + "null ");
            }
            pw.println("mAVPowerState : " + mAVPowerState);
            pw.println("mMainOemDisplayState : " + mMainOemDisplayState);
            pw.println("mCarPowerListenerState : " + mCarPowerListenerState);
            pw.println("mADMSetupState : " + mADMSetupState);
            pw.println("mSTRSetupState : " + mSTRSetupState);
            pw.println("mRTCSetupState : " + mRTCSetupState);
            pw.println("mBatt9Vstatus : " + mBatt9Vstatus);
            pw.println("mThermalTemp : " + mThermalTemp);
            pw.println("mAcc : " + mAcc);
        }
    };

    /**
     * Serialises power, AV and display changes on the service's handler thread in arrival order.
     */
    private class DrarilixPowerHandler extends Handler {
        private final String TAG = DrarilixPowerHandler.class.getSimpleName();

        private static final int MSG_OEM_POWER_STATE_CHANGE = 0;
        private static final int MSG_OEM_AV_POWER_STATE_CHANGE = 1;
        private static final int MSG_OEM_DISPLAY_STATE_CHANGE = 2;

        private static final int MSG_TBC2 = 3;

        /**
         * Held weakly, so messages arriving after the service is gone are logged and dropped.
         */
        private final WeakReference<DrarilixPowerManagerService> mService;

        public DrarilixPowerHandler(Looper looper, DrarilixPowerManagerService service) {
            super(looper);
            mService = new WeakReference<>(service);
        }

        /**
         * The MpmsState travels in msg.obj, while the AV and display variants pack their ints into
         * arg1 and arg2.
         */
        private void handleOemPowerStateChange(MpmsState powerstate) {
            Message msg = obtainMessage(MSG_OEM_POWER_STATE_CHANGE, powerstate);
            sendMessage(msg);
        }

        private void handleOemAvPowerStateChange(int avpowerstate) {
            Message msg = obtainMessage(MSG_OEM_AV_POWER_STATE_CHANGE, avpowerstate, 0);
            sendMessage(msg);
        }

        private void handleOemDisplayStateChange(int displayid, int displaystate) {
            Message msg = obtainMessage(MSG_OEM_DISPLAY_STATE_CHANGE, displayid, displaystate);
            sendMessage(msg);
        }

        /**
         * Dispatches each message to the matching do-handle method. Completion follow-ups started
         * from doHandleOemPowerStateChange may finish on the executor thread instead.
         */
        public void handleMessage(Message msg) {
            DrarilixPowerManagerService service = mService.get();
            if (service == null) {
                Log.d(TAG, "handleMessage null service");
                return;
            }

            switch (msg.what) {
                case MSG_OEM_POWER_STATE_CHANGE:
                    service.doHandleOemPowerStateChange((MpmsState) msg.obj);
                    break;
                case MSG_OEM_AV_POWER_STATE_CHANGE:
                    int avPowerState = msg.arg1;
                    service.doHandleOemAvPowerStateChange(avPowerState);
                    break;
                case MSG_OEM_DISPLAY_STATE_CHANGE:
                    int displayId = msg.arg1;
                    int displayState = msg.arg2;
                    service.doHandleOemDisplayStateChange(displayId, displayState);
                    break;

                default:
                    break;
            }
        }
    }
}
