/*
 * Caps the volume of each volume group that plays a non-exempt usage while rear talk is active,
 * and pins fader and balance through OemAudioSettingManager. The constructor resolves the target
 * group ids once. start() lowers groups that are above their reduced level, and stop() leaves
 * restoring them to VolumeEnforcer.deactivateInstance. Both run under the shared mLock, so the
 * activation bookkeeping and the volume changes stay in step.
 */
package com.drarilix.audio;

import android.media.AudioAttributes;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

import drarilix.audio.OemAudioSettings;

class RearTalkMode extends VolumeEnforcer {

    private OemAudioSettingManager mOemAudioSettingManager;

    public RearTalkMode(OemAudioSettingManager oemAudioSettingManager) {

        targetUsages = new HashMap<>();
        for (int usage : VolumePolicy.getAllUsageConstants()) {
            targetUsages.put(usage, true);
        }
        // Ringtone, voice calls, announcements and emergency are exempt, but a group is still
        // capped if it also carries any usage left true.
        targetUsages.put(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, false);
        targetUsages.put(AudioAttributes.USAGE_VOICE_COMMUNICATION, false);
        targetUsages.put(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING, false);
        targetUsages.put(AudioAttributes.USAGE_ANNOUNCEMENT, false);
        targetUsages.put(AudioAttributes.USAGE_EMERGENCY, false);

        mOemAudioSettingManager = oemAudioSettingManager;

        groupIds = new HashSet<>();
        for (int usage : targetUsages.keySet()) {
            if (targetUsages.get(usage)) {
                int groupId = carAudioManager.getVolumeGroupIdForUsage(usage);
                groupIds.add(groupId);
            }
        }
    }

    /**
     * Returns 0, so while this mode is registered on a group, restoring another enforcer targets
     * min(recovery, 0) and never raises that group.
     */
    @Override
    public int getEnforceVolume() {
        return super.getEnforceVolume();
    }

    @Override
    public void start() {
        synchronized (mLock) {
            // Read before activateInstance adds this instance, so it is true only for the first
            // active RearTalkMode.
            boolean newlyAdded = !hasActiveInstances(getClass());
            activateInstance(this);

            for(int groupId : groupIds) {
                int volume = carAudioManager.getGroupVolume(groupId);
                int reartalkvolume = getEnforcerVolume(groupId);
                
                if (volume > reartalkvolume) {
                    // The 0x80000000 flag makes onVolumeChanged skip storing this as the recovery
                    // volume; for example, a 45-step group at 20 drops to 5.
                    carAudioManager.setGroupVolume(groupId, reartalkvolume, Integer.MIN_VALUE);
                    Log.d(TAG, "RearTalkMode.start(). Set enforceVolume groupId:"+groupId+", volume:"+volume+"->"+reartalkvolume);
                }

                if(newlyAdded) {
                    mOemAudioSettingManager.setEnforceValue(OemAudioSettings.FADER, 10);   
                    mOemAudioSettingManager.setEnforceValue(OemAudioSettings.BALANCE, 10);
                }
            }
        }
    }

    @Override
    public void stop() {
        synchronized (mLock) {
            // Deactivating first means the check below sees only the remaining instances.
            deactivateInstance(this);
            boolean lastlyRemoved = !hasActiveInstances(getClass());
            if(lastlyRemoved) {
                mOemAudioSettingManager.releaseEnforceValue(OemAudioSettings.FADER);
                mOemAudioSettingManager.releaseEnforceValue(OemAudioSettings.BALANCE);
            }   
        }
    }


}
