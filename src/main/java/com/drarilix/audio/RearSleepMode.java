/*
 * A volume enforcer that, while active, caps the volume of every volume group used by any audio
 * usage except announcement and emergency, and pins fader and balance through
 * OemAudioSettingManager. The constructor builds the usage map and the set of group ids once.
 * start() and stop() run under the shared mLock and pair activateInstance/deactivateInstance with
 * hasActiveInstances. This way the extra enforcer client on the navigation channel and the
 * fader/balance enforcement are set up only by the first active instance of this class and torn
 * down only when the last one stops.
 */
package com.drarilix.audio;

import android.media.AudioAttributes;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

import drarilix.audio.OemAudioSettings;

class RearSleepMode extends VolumeEnforcer {

    private OemAudioSettingManager mOemAudioSettingManager;

    public RearSleepMode(OemAudioSettingManager settingManager) {
        targetUsages = new HashMap<>();

        // use all
        for (int usage : VolumePolicy.getAllUsageConstants()) {
            targetUsages.put(usage, true);
        }
        // except announcement and emergency
        targetUsages.put(AudioAttributes.USAGE_ANNOUNCEMENT, false);
        targetUsages.put(AudioAttributes.USAGE_EMERGENCY, false);

        mOemAudioSettingManager = settingManager;

        groupIds = new HashSet<>();
        // Several usages can map to the same volume group, so the set keeps each group id once and
        // start() handles each group a single time.
        for (int usage : targetUsages.keySet()) {
            if (targetUsages.get(usage)) {
                int groupId = carAudioManager.getVolumeGroupIdForUsage(usage);
                groupIds.add(groupId);
            }
        }
    }

    @Override
    public int getEnforceVolume() {
        return super.getEnforceVolume();
    }

    @Override
    public void start()
    {
        synchronized (mLock) {
            // This is checked before activateInstance registers this instance, so it tells whether
            // another instance of this class was already active before this call.
            boolean newlyAdded = !hasActiveInstances(this.getClass());
            activateInstance(this);

            for (int groupId : groupIds) {
                int volume = carAudioManager.getGroupVolume(groupId);
                // The cap comes per group from getEnforcerVolume, not from getEnforceVolume. A
                // group is only lowered when its volume is above that cap and is never raised
                // here.
                int rearsleepVolume = getEnforcerVolume(groupId);
                // Set the enforced volume
                if (volume > rearsleepVolume) {
                    carAudioManager.setGroupVolume(groupId, rearsleepVolume, Integer.MIN_VALUE);
                    Log.d("OemAudioService.VolumeEnforcer",
                            "RearSleepMode.start(). Set enforceVolume groupId:" + groupId +
                            ", volume:" + volume + "->" + rearsleepVolume);
                }
            }

            if (newlyAdded) {
                // Add the extra enforcer client on the navigation channel
                for (OemAudioHalStream halStream : oemAudioHalStreams) {
                    int usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
                    String busAddress = getBusAddressForUsage(usage);
                    if (halStream.containsBusAddress(busAddress)) {
                        halStream.addClientInfo(getClientInfoForExtraEnforcerOnNaviChannel(
                                2, 3, 1,
                                AudioClientInfo.StreamType.STREAM_EXTRA_ENFORCER));
                    }
                }

                // Enforce the fader/balance about rearsleep
                mOemAudioSettingManager.setEnforceValue(OemAudioSettings.FADER, 0);
                mOemAudioSettingManager.setEnforceValue(OemAudioSettings.BALANCE, 10);
            }
        }
    }

    @Override
    public void stop()
    {
        synchronized (mLock) {
            deactivateInstance(this);
            // This is evaluated after deactivateInstance, so it is true only when no instance of
            // this class remains active. Only then is the navigation client removed and fader and
            // balance released.
            boolean lastlyRemoved = !hasActiveInstances(this.getClass());

            if (lastlyRemoved) {
                // Remove the extra enforcer client from the navigation channel
                for (OemAudioHalStream halStream : oemAudioHalStreams) {
                    int usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
                    String busAddress = getBusAddressForUsage(usage);
                    if (halStream.containsBusAddress(busAddress)) {
                        halStream.removeClientInfo(getClientInfoForExtraEnforcerOnNaviChannel(
                                2, 3, 1,
                                AudioClientInfo.StreamType.STREAM_EXTRA_ENFORCER));
                    }
                }
                // Unenforce the fader/balance
                mOemAudioSettingManager.releaseEnforceValue(OemAudioSettings.FADER);
                mOemAudioSettingManager.releaseEnforceValue(OemAudioSettings.BALANCE);
            }
        }
    }
}
