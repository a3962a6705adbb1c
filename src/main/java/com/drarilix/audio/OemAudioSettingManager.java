package com.drarilix.audio;

import android.annotation.NonNull;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.drarilix.audio.hal.AudioHalWrapper;
import com.drarilix.audio.util.LocalEventLog;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import drarilix.audio.OemAudioSettings;

/**
 * The OemAudioSettingManager class provides APIs to manage OEM audio settings.
 * It allows getting and setting audio settings for specific users, as well as
 * applying default values and handling enforced values.
 */
public class OemAudioSettingManager {

    private static final String TAG = OemAudioSettingManager.class.getSimpleName();
    private final Context mContext;
    private LocalEventLog mLocalEventLog = new LocalEventLog(TAG, 100);
    /**
     * Public and static, and assigned by the constructor. Because getInstance constructs only
     * once, this holds the HAL passed by the first caller.
     */
    public static AudioHalWrapper mOemAudioHal = null;
    private static final String OEM_AUDIO_SETTINGS_KEY_PREFIX = "OemAudioSetting.";
    /**
     * Guards the whole-map passes in updateAllSettingsHal and updateCurrentValueForUserLocked. The
     * single-setting setters below do not take it.
     */
    private static final Object mLock = new Object();
    /**
     * Static, but created in the constructor. After construction it holds an entry for every
     * OemAudioSettings constant, so get(setting) returns non-null for any non-null constant.
     */
    private static Map<OemAudioSettings, SettingEntry> mSettingsMap;
    private static OemAudioSettingManager instance;
    private Handler mHandler;
    private int mCurrentUser;

    /**
     * Every OemAudioSettings constant needs a strategy here. SettingEntry calls
     * strategy.getDefaultValue() when it is built, so a missing entry throws NullPointerException
     * during construction.
     */
    private static final Map<OemAudioSettings, OemAudioSettingStrategy> mSettingsStrategiesMap =
            new HashMap<>();

    static {
        // Nothing changes this map after the static block. HashMap iteration
        // order, not this registration order, decides the order of init() calls and dump output.
        mSettingsStrategiesMap.put(OemAudioSettings.FADER, new FaderStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.BALANCE, new BalanceStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.BASS, new BassStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.MID, new MidStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.TREBLE, new TrebleStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.SDVC, new SdvcStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.STARTUP_VOLUME, new StartupVolumeStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.PARKING_SAFETY, new ParkingSafetyStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.DRIVING_SAFETY_CONTROL,
                new DrivingSafetyStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.NAVI_PRIORITY_MODE, new NaviPriorityStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.RADIO_NOISE_CONTROL, new RadioNoiseStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.NAVI_ON_CALL, new NaviOnCallStrategy());
        mSettingsStrategiesMap.put(OemAudioSettings.BEEP_ACTIVE, new BeepActiveStrategy());
    }

    /**
     * Private constructor to enforce singleton pattern and initialize the settings map.
     *
     * @param context   The application context.
     * @param oemAudioHal The AudioHalWrapper instance.
     */
    private OemAudioSettingManager(Context context, AudioHalWrapper oemAudioHal) {
        mContext = Objects.requireNonNull(context);
        mOemAudioHal = oemAudioHal;
        // EnumMap iterates in enum declaration order, so whole-map HAL applies happen in that
        // order.
        mSettingsMap = Collections.synchronizedMap(new EnumMap<>(OemAudioSettings.class));

        // Settings-provider writes posted to mHandler run one at a time, in post order, on this
        // thread. Two quick sets of the same key are therefore persisted in call order.
        HandlerThread mHandlerThread = new HandlerThread("OemAudioSettingsHandler");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // An entry is created for every constant before any value is loaded, so the user reload
        // below never sees a missing entry.
        for (OemAudioSettings setting : OemAudioSettings.values()) {
            Class<?> valueType = setting.getValueType();
            // Create SettingEntry with the specific value type
            SettingEntry entry = new SettingEntry(valueType, mSettingsStrategiesMap.get(setting));
            mSettingsMap.put(setting, entry);

            String masterString = Settings.Global.getString(mContext.getContentResolver(),
                    getKeyString(setting));
            Object masterValue = masterString == null ? null : valueType.equals(Integer.class)
                    ? (Object) Integer.valueOf(masterString)
                    : Enum.valueOf((Class<Enum>) valueType, masterString);
            if (masterValue != null) {
                entry.setMasterValue(masterValue);
            }
        }
        // The reload pushes every selected value to the HAL, so mOemAudioHal must already be
        // assigned. Strategy init() has not run yet at this point; getInstance calls it only after
        // the constructor returns.
        mCurrentUser = ActivityManager.getCurrentUser();
        updateCurrentValueForUserLocked(mCurrentUser);
    }

    /**
     * Runs each strategy's init() once, after the constructor has already loaded and applied all
     * values.
     */
    private void init() {
        for (OemAudioSettingStrategy strategy : mSettingsStrategiesMap.values()) {
            strategy.init();
        }
    }

    /**
     * Gets the singleton instance of OemAudioSettingManager.
     * Creates the instance if it doesn't exist.
     *
     * @param context   The application context.
     * @param oemAudioHal The AudioHalWrapper instance.
     * @return The OemAudioSettingManager instance.
     */
    public synchronized static OemAudioSettingManager getInstance(Context context,
            AudioHalWrapper oemAudioHal) {
        // Only the first call's context and HAL are used. Arguments passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new OemAudioSettingManager(context, oemAudioHal);
            instance.init();
        }
        return instance;
    }

    /**
     * Gets the singleton instance of OemAudioSettingManager.
     * Throws an IllegalStateException if the instance is not yet created.
     *
     * @return The OemAudioSettingManager instance.
     * @throws IllegalStateException if the instance is not created.
     */
    public synchronized static OemAudioSettingManager getInstance() {
        // Callers without a context must wait until the two-argument overload has run once.
        if (instance == null) {
            throw new IllegalStateException("Instance not yet created.");
        }
        return instance;
    }

    public void onUserChanged(int userId) {
        // Does nothing if the user is unchanged, so repeated notifications neither re-read
        // settings nor clear enforced values.
        if (mCurrentUser != userId) {
            mCurrentUser = userId;
            updateCurrentValueForUserLocked(userId);
        }
    }

    /**
     * Applies settings from the settings map to the HAL.
     * This method iterates through all settings in the map and applies them to the HAL
     * using the corresponding strategy.
     */
    public void updateAllSettingsHal() {
        // Holding mLock keeps this pass from interleaving with a user reload.
        synchronized (mLock) {
            // Iterate through all settings in the map
            for (Map.Entry<OemAudioSettings, SettingEntry> entry : mSettingsMap.entrySet()) {
                OemAudioSettings setting = entry.getKey();
                // Apply the setting using the corresponding strategy
                mSettingsStrategiesMap.get(setting)
                        .applySettingHal(mOemAudioHal, setting, mSettingsMap.get(setting)
                                .getSelectedValue());
            }
        }
    }

    /**
     * Updates the current values of all settings for the specified user.
     * Retrieves values from the system settings of the given user and clears any
     * enforced value, then applies the selected value of each setting to the HAL.
     *
     * @param userId The ID of the user.
     */
    private void updateCurrentValueForUserLocked(int userId) {
        // Takes mLock itself, so callers do not need to hold it.
        synchronized (mLock) {
            for (Map.Entry<OemAudioSettings, SettingEntry> entry : mSettingsMap.entrySet()) {
                OemAudioSettings setting = entry.getKey();
                SettingEntry settingEntry = entry.getValue();
                // Enforced values are dropped on every reload and stay cleared until
                // setEnforceValue is called again.
                settingEntry.setEnforceValue(null);

                // Integer settings fall back to the strategy default when the key is absent or not
                // a valid integer.
                if (settingEntry.getClazz().equals(Integer.class)) {
                    // Retrieve and set the value
                    settingEntry.setValue(getIntForUser(getKeyString(setting),
                            (Integer) settingEntry.getDefaultValue(), userId));
                } else {

                    // If the value is not null, attempt to set it
                    String enumString = getStringForUser(getKeyString(setting), userId);
                    // A missing key resets to the default. A stored name with no matching constant
                    // is logged and leaves the entry's previous value in place. A stored string
                    // for a non-enum type is ignored.
                    if (enumString != null) {
                        if (setting.getValueType().isEnum()) {
                            try {
                                // Get the enum value from the string
                                Class<Enum> enumClass = (Class<Enum>) setting.getValueType();
                                Enum enumValue = Enum.valueOf(enumClass, enumString);

                                // Set the value to the SettingEntry
                                settingEntry.setValue(enumValue);
                            } catch (IllegalArgumentException e) {
                                // Handle the case where the string does not match any enum value
                                mLocalEventLog.e(
                                        "Not found matched Enum. key : " + setting.name() +
                                                ", valueString : " + enumString);
                            }
                        }
                    } else {
                        settingEntry.setValue(settingEntry.getDefaultValue());
                    }
                }

                // Apply the selected value using the corresponding strategy
                mSettingsStrategiesMap.get(setting)
                        .applySettingHal(mOemAudioHal, setting, mSettingsMap.get(setting)
                                .getSelectedValue());
            }
            mLocalEventLog.d("updateCurrentValueForUserLocked() with userId : " +
                    userId);
        }
    }

    private String getKeyString(OemAudioSettings setting) {
        // Example: BASS is stored under the key "OemAudioSetting.BASS".
        return OEM_AUDIO_SETTINGS_KEY_PREFIX + setting.name();
    }

    /**
     * Gets the default value of a specific OEM audio setting.
     *
     * @param setting The OemAudioSettings enum representing the setting.
     * @return The default value of the setting.
     */
    public Object getDefaultSetting(@NonNull OemAudioSettings setting) {
        return mSettingsMap.get(setting).getDefaultValue();
    }

    /**
     * Checks if a specific OEM audio setting is available.
     *
     * @param setting The OemAudioSettings enum representing the setting.
     * @return True if the setting is available, false otherwise.
     */
    public boolean isAvailable(@NonNull OemAudioSettings setting) {
        // Never null for a valid constant, since every constant must have a strategy.
        return mSettingsStrategiesMap.get(setting).isAvailable();
    }

    /**
     * Sets a specific OEM audio setting for the current user.
     *
     * @param setting The OemAudioSettings enum representing the setting.
     * @param value The value to set for the setting.
     */
    public void setAudioSetting(@NonNull OemAudioSettings setting,
            @NonNull Object value) {
        setAudioSetting(setting, value, false);
    }

    /**
     * Sets a specific OEM audio setting for the current user with an option to save only.
     *
     * @param setting The OemAudioSettings enum representing the setting.
     * @param value The value to set for the setting.
     * @param saveOnly If true, only saves the value without applying it to the HAL.
     */
    public void setAudioSetting(@NonNull OemAudioSettings setting,
            @NonNull Object value, boolean saveOnly) {
        // Always targets mCurrentUser as it is at call time.
        setAudioSettingUser(mCurrentUser, setting, value, saveOnly);
    }

    /**
     * Sets a specific OEM audio setting for a given user.
     *
     * @param userId The ID of the user.
     * @param setting The OemAudioSettings enum representing the setting.
     * @param value The value to set for the setting.
     * @param saveOnly If true, only saves the value without applying it to the HAL.
     */
    public void setAudioSettingUser(int userId, @NonNull OemAudioSettings setting,
            @NonNull Object value, boolean saveOnly) {
        // Check if the value is valid for the setting
        try {
            // Invalid values are logged and dropped; no exception reaches the caller.
            isValidValueType(setting, value);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            return;
        }

        // Update the value in the map
        if (userId == mCurrentUser) {
            mSettingsMap.get(setting).setValue(value);
        }

        // Store the value in the user's system settings
        mHandler.post(() -> {
            // Runs later on the handler thread, so the HAL call below may happen before the write
            // lands. The reload reads enum values back with Enum.valueOf, so the stored toString()
            // must equal the constant's name() to round-trip.
            if (setting.getValueType().equals(Integer.class)) {
                putIntForUser(getKeyString(setting), (Integer) value, userId);
            } else {
                // For Enum, store its name
                putStringForUser(getKeyString(setting), value.toString(), userId);
            }
        });

        // Apply the setting using the strategy if saveOnly is false
        if (!saveOnly && userId == mCurrentUser) {
            // Sends the selected value, so an active enforced or master value still wins over the
            // value just set.
            mSettingsStrategiesMap.get(setting)
                    .applySettingHal(mOemAudioHal, setting, mSettingsMap.get(setting)
                            .getSelectedValue());
        }
        mLocalEventLog.d("setAudioSettingUser() with userId : " + userId +
                ", setting : " + setting.name() + ", value : " + value.toString() +
                ", saveOnly : " + saveOnly);
    }

    /**
     * Gets the value of a specific OEM audio setting for the current user.
     *
     * @param setting The OemAudioSettings enum representing the setting.
     * @return The value of the setting.
     */
    public Object getAudioSetting(@NonNull OemAudioSettings setting) {
        // Returns the plain stored value. This can differ from what the HAL has while an enforced
        // or master value is set.
        return mSettingsMap.get(setting).getValue();
    }

    /**
     * Sets the master value of a specific OEM audio setting.
     *
     * @param setting The OemAudioSettings enum representing the setting.
     * @param value The value to set for the setting.
     * @param saveOnly If true, only saves the value without applying it to the HAL.
     */
    public void setMasterAudioSetting(@NonNull OemAudioSettings setting,
            @NonNull Object value, boolean saveOnly) {
        // Check if the value is valid for the setting
        try {
            isValidValueType(setting, value);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            return;
        }

        // Update the value in the map
        mSettingsMap.get(setting).setMasterValue(value);

        // Store the value in the global settings
        mHandler.post(() -> {
            // Writes to Settings.Global, which is shared by all users, under the same key string
            // the per-user path uses in Settings.System.
            if (setting.getValueType().equals(Integer.class)) {
                Settings.Global.putInt(mContext.getContentResolver(), getKeyString(setting),
                        (Integer) value);
            } else {
                Settings.Global.putString(mContext.getContentResolver(), getKeyString(setting),
                        value.toString());
            }
        });

        // Apply the setting using the strategy if saveOnly is false
        if (!saveOnly) {
            mSettingsStrategiesMap.get(setting)
                    .applySettingHal(mOemAudioHal, setting, mSettingsMap.get(setting)
                            .getSelectedValue());
        }
        mLocalEventLog.d("setMasterAudioSetting() with setting : " + setting.name() +
                ", value : " + value.toString() + ", saveOnly : " + saveOnly);
    }

    /**
     * Gets the master value of a specific OEM audio setting.
     *
     * @param setting The OemAudioSettings enum representing the setting.
     * @return The master value of the setting.
     */
    public Object getMasterAudioSetting(@NonNull OemAudioSettings setting) {
        return mSettingsMap.get(setting).getMasterValue();
    }

    /**
     * Sets an enforced value for a specific OEM audio setting.
     *
     * @param setting The OemAudioSettings enum representing the setting.
     * @param enforceValue The enforced value to set for the setting.
     */
    public void setEnforceValue(@NonNull OemAudioSettings setting,
            @NonNull Object enforceValue) {
        try {
            isValidValueType(setting, enforceValue);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            return;
        }

        // Not persisted. It lasts until releaseEnforceValue or the next user reload.
        SettingEntry entry = mSettingsMap.get(setting);
        if (entry != null) {
            entry.setEnforceValue(enforceValue);
        } else {
            Log.e(TAG, "SettingEntry not found for setting: " + setting);
        }
        // Apply the setting using the corresponding strategy
        mSettingsStrategiesMap.get(setting).applySettingHal(mOemAudioHal, setting, enforceValue);
    }

    /**
     * Releases the enforced value for a specific OEM audio setting.
     *
     * @param setting The OemAudioSettings enum representing the setting.
     */
    public void releaseEnforceValue(@NonNull OemAudioSettings setting) {
        SettingEntry entry = mSettingsMap.get(setting);
        if (entry != null) {
            entry.setEnforceValue(null);
        } else {
            Log.e(TAG, "SettingEntry not found for setting: " + setting);
        }
        // Apply the setting using the corresponding strategy
        mSettingsStrategiesMap.get(setting)
                .applySettingHal(mOemAudioHal, setting, mSettingsMap.get(setting)
                        .getSelectedValue());
    }

    /**
     * Checks if the provided value type is valid for the specified OEM audio setting.
     *
     * @param setting The OemAudioSettings enum representing the setting.
     * @param value The value to check.
     * @throws IllegalArgumentException If the value type is not valid for the setting.
     */
    public void isValidValueType(OemAudioSettings setting, @NonNull Object value)
            throws IllegalArgumentException {
        // 1. Check for null value
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null for setting: " + setting);
        }

        // 2. Check the value type
        if (!setting.getValueType().isInstance(value)) {
            throw new
                    IllegalArgumentException("Invalid value type for setting: " + setting +
                                ". Expected: " + setting.getValueType() + ", Provided: " +
                                value.getClass());
        }

        // Only Integer values get a range check, through setting.isValid. Other types are checked
        // only by isInstance.
        if (setting.getValueType().equals(Integer.class)) {
            Integer intValue = (Integer) value;

            // 3. Check if the integer value is valid for the setting
            if (!setting.isValid(intValue)) {
                throw new IllegalArgumentException("Invalid value for setting: " + setting +
                            ". Value: " + intValue);
            }
        }
    }

    private int getIntForUser(String name, int defaultValue, int userId) {
        return Settings.System.getInt(getContentResolverForUser(userId), name, defaultValue);
    }

    private void putIntForUser(String name, int value, int userId) {
        Settings.System.putInt(getContentResolverForUser(userId), name, value);
    }

    private String getStringForUser(String name, int userId) {
        return Settings.System.getString(getContentResolverForUser(userId), name);
    }

    private void putStringForUser(String name, String value, int userId) {
        Settings.System.putString(getContentResolverForUser(userId), name, value);
    }

    ContentResolver getContentResolverForUser(int userId) {
        return getContentResolverForUser(mContext, userId);
    }

    /**
     * Stores an integer value in the global settings database.
     *
     * @param name The name of the setting to store.
     * @param value The integer value to store.
     */
    public void putIntGlobal(String name, int value) {
        Settings.Global.putInt(mContext.getContentResolver(), name, value);
    }

    /**
     * Retrieves an integer value from the global settings database.
     *
     * @param name The name of the setting to retrieve.
     * @param defaultValue The default value to return if the setting is not found.
     * @return The integer value of the setting, or the default value if not found.
     */
    public int getIntGlobal(String name, int defaultValue) {
        return Settings.Global.getInt(mContext.getContentResolver(), name, defaultValue);
    }

    public static ContentResolver getContentResolverForUser(Context context, int userId) {
        // Resolves the CURRENT pseudo-id to the real foreground user id at call time, before
        // building a per-user context.
        if (userId == UserHandle.CURRENT.getIdentifier()) {
            userId = ActivityManager.getCurrentUser();
        }
        return context.createContextAsUser(UserHandle.of(userId), 0) // flags=0
                .getContentResolver();
    }

    /**
     * A class to manage the settings map.
     */
    private class SettingEntry {
        private final Class<?> clazz;
        private Object value;
        private Object enforceValue;
        private Object masterValue;
        private final OemAudioSettingStrategy strategy;

        public SettingEntry(Class<?> clazz, OemAudioSettingStrategy strategy) {
            this.clazz = clazz;
            this.strategy = strategy;
            value = strategy.getDefaultValue();
        }

        public Class<?> getClazz() {
            return clazz;
        }

        public Object getDefaultValue() {
            return strategy.getDefaultValue();
        }

        public Object getValue() {
            return value;
        }

        public Object getEnforceValue() {
            return enforceValue;
        }

        public void setMasterValue(Object masterValue) {
            this.masterValue = masterValue;
        }

        public Object getMasterValue() {
            return masterValue;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void setEnforceValue(Object enforceValue) {
            this.enforceValue = enforceValue;
        }

        public Object getSelectedValue() {
            // Example: with value 7, master null and enforce 0, the result is 0. Once enforce is
            // cleared, the result is 7.
            return enforceValue != null
                    ? enforceValue
                    : (masterValue != null
                            ? masterValue
                            : value);
        }
    }

    public void dump(PrintWriter pw) {
        pw.println("OemAudioSettingManager:");

        pw.println("mSettingsMap:");
        for (Map.Entry<OemAudioSettings, SettingEntry> entry : mSettingsMap.entrySet()) {
            SettingEntry settingEntry = entry.getValue();

            pw.println("  " + entry.getKey() + ":");
            pw.println("    Class: " + settingEntry.getClazz().getSimpleName());

            // Null fields are skipped; the selected value is always printed.
            if (settingEntry.getValue() != null) {
                pw.println("    Value: " + settingEntry.getValue());
            }
            if (settingEntry.getEnforceValue() != null) {
                pw.println("    Enforce Value: " + settingEntry.getEnforceValue());
            }
            if (settingEntry.getMasterValue() != null) {
                pw.println("    Master Value: " + settingEntry.getMasterValue());
            }
            if (settingEntry.getDefaultValue() != null) {
                pw.println("    Default Value: " + settingEntry.getDefaultValue());
            }
            pw.println("    Selected Value: " + settingEntry.getSelectedValue());
        }

        // mSettingsStrategiesMap
        pw.println("mSettingsStrategiesMap:");
        for (Map.Entry<OemAudioSettings, OemAudioSettingStrategy> entry : mSettingsStrategiesMap
                .entrySet()) {
            pw.println("  " + entry.getKey() + " => " +
                        "defaultValue: " +
                        entry.getValue().getDefaultValue().toString() + ", " +
                        "isAvailable: " +
                        entry.getValue().isAvailable());
        }

        pw.println("mCurrentUser : " + mCurrentUser);

        // mLocalEventLog
        pw.println("LocalEventLog");
        mLocalEventLog.dump(pw);
    }
}
