package com.drarilix.audio;

import android.media.AudioAttributes;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

/**
 * ParkingSafety is a volume enforcer that limits the volume for media, game and unknown
 * audio usages during parking for safety reasons.
 * It sets the target audio streams that will be enforced, defines the enforced volume, and
 * provides methods to start and stop the enforcement.
 */
class ParkingSafety extends VolumeEnforcer {
    /**
     * Group volume level that the target groups are capped at while parking safety is active.
     */
    private static final int SAFETY_VOLUME = 5;

    /**
     * Starts with every usage set to false, then marks only MEDIA, GAME and UNKNOWN.
     * carAudioManager must already be usable here.
     */
    public ParkingSafety() {
        targetUsages = new HashMap<>();

        // Iterate through all audio usage constants and set them as not target streams by default
        for (int usage : VolumePolicy.getAllUsageConstants()) {
            targetUsages.put(usage, false);
        }

        // Set the target stream to true
        targetUsages.put(AudioAttributes.USAGE_MEDIA, true);
        targetUsages.put(AudioAttributes.USAGE_GAME, true);
        targetUsages.put(AudioAttributes.USAGE_UNKNOWN, true);

        // Set the groupIds
        groupIds = new HashSet<>();
        // Several usages can share one volume group. The set keeps each group id once.
        for (int usage : targetUsages.keySet()) {
            if (targetUsages.get(usage)) {
                int groupId = carAudioManager.getVolumeGroupIdForUsage(usage);
                groupIds.add(groupId);
            }
        }
    }

    /**
     * Gets the enforced volume for the safety policy.
     *
     * @return The enforced volume.
     */
    @Override
    public int getEnforceVolume() {
        return SAFETY_VOLUME;
    }

    /**
     * Starts the volume enforcement by setting the safety volume for the target audio streams.
     * If the current volume is higher than the safety volume, it sets the volume to the safety
     * volume.
     */
    @Override
    public void start() {
        // Only lowers groups that are louder than the cap; quieter groups are left unchanged.
        // stop() does not restore any volume.
        synchronized (mLock) {
            activateInstance(this);
            for (int groupId : groupIds) {
                int volume = carAudioManager.getGroupVolume(groupId);
                if (volume > getEnforceVolume()) {
                    carAudioManager.setGroupVolume(groupId, SAFETY_VOLUME, -1073741824);
                    Log.d("OemAudioService.VolumeEnforcer", "ParkingSafety.start(). groupId:" +
                            groupId + ", volume:" + volume + "->" + getEnforceVolume());
                }
            }
        }
    }

    /**
     * Stops the volume enforcement.
     */
    @Override
    public void stop() {
        synchronized (mLock) {
            deactivateInstance(this);
        }
    }
}
