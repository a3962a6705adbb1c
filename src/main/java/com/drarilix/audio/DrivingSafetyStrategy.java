/*
 * Driving-safety switch setting, OFF by default, whose availability follows a support flag. init
 * loads the stored flag (1 means available, 0 not, -1 unknown) and then registers a feature
 * callback. When the AdasWarningSupport feature arrives, the callback saves the value globally if
 * it is new and sets availability to value == 1.
 */
package com.drarilix.audio;

import android.util.Log;

import drarilix.audio.OemAudioSettings;

class DrivingSafetyStrategy extends OemAudioSettingStrategy {
    {
        defaultValue = OemAudioSettings.Switch.OFF;
        mIsAvailable = true;
        // -1 means unknown until init reads the stored flag; mIsAvailable starts true, so an
        // unknown flag leaves the setting available.
        mSettingSupport = -1;
        featureCallback = new OemAudioPropertyManager.OemAudioPropertyFeatureCallback() {

            @Override
            public void onAudioPropertyFeatureReceive(String featureClassName, int value) {
                if (OemAudioPropertyFeature.AdasWarningSupport.class.getSimpleName().equals(featureClassName)){
                    boolean receivedSupport = ( 1 == value );
                    // mSettingSupport is never updated here, so each callback compares against the
                    // value init read; if init read -1, every callback writes.
                    if (mSettingSupport == -1 || value != mSettingSupport)
                        OemAudioSettingManager.getInstance().putIntGlobal(KEY_SUPPORT, value);
                    mIsAvailable = receivedSupport;
                    Log.d(TAG, "onAudioPropertyFeatureReceive(). feature: " + featureClassName + ", value: " + value);
                }
            }
        };
    }
    
	private static final String KEY_SUPPORT = OemAudioSettings.DRIVING_SAFETY_CONTROL.name() + "/SUPPORT";
    private boolean mIsAvailable;
    private int mSettingSupport;
    private OemAudioPropertyManager.OemAudioPropertyFeatureCallback featureCallback;
    
    @Override
    public void init() {
        mSettingSupport = OemAudioSettingManager.getInstance().getIntGlobal(KEY_SUPPORT, -1);
        // Any stored value other than 0 or 1 leaves mIsAvailable as it was.
        if (mSettingSupport == 1) {
            mIsAvailable = true;
        } else if (mSettingSupport == 0) {
            mIsAvailable = false;
        }
        // Registration happens after the stored flag is read, so a feature value that arrives
        // later overrides what init set.
        OemAudioPropertyManager.getInstance().registerOemAudioPropertyFeatureCallback(featureCallback);
    }

    @Override
    public boolean isAvailable() {
        return mIsAvailable;
    }
}
