/*
 * Ranks volume groups by the order of OemCarAudioPolicyConstants.VOLUME_PRIORITIES and picks the
 * highest-ranked active group. It also resolves output bus addresses, dumps the ranking with
 * current volumes, and supplies the usage list and names that the volume enforcers iterate over
 * and log.
 */
package com.drarilix.audio;

import android.car.media.CarAudioManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.util.Log;

import com.drarilix.oemcaraudiopolicy.OemCarAudioPolicyConstants;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public final class VolumePolicy {
    private static final String TAG = VolumePolicy.class.getSimpleName();

    private CarAudioManager mCarAudioManager;
    /**
     * Group ids with no duplicates, highest priority first, built once in the constructor.
     */
    private final List<Integer> mVolumeGroupPriorities = new ArrayList<>();

    public VolumePolicy(CarAudioManager carAudioManager) {
        mCarAudioManager = carAudioManager;

        // Process volume priorities
        for (AudioAttributes volumePriority : OemCarAudioPolicyConstants.VOLUME_PRIORITIES) {
            // Attributes whose system usage is USAGE_UNKNOWN carry no rank and are skipped.
            if(volumePriority.getSystemUsage() == AudioAttributes.USAGE_UNKNOWN) {
                continue;
            }

            int volumeGroupId = carAudioManager.getVolumeGroupIdForUsage(volumePriority.getSystemUsage());
            Log.d(TAG, "volumeGroupId : " + volumeGroupId + ", Usage : " + usageToString(volumePriority.getSystemUsage()));

            // Only the first occurrence is kept, so a group's rank comes from its earliest usage
            // in the priority list; for usages mapped to groups 2, 1, 2 the list becomes [2, 1].
            if (!mVolumeGroupPriorities.contains(volumeGroupId)) {
                mVolumeGroupPriorities.add(volumeGroupId);
            }
        }
    }

    /**
     * Walks the ranking rather than the active list, so the ranking decides the winner; with
     * priorities [3, 1, 0] and active [0, 1] it returns 1.
     */
    public int getSelectedVolumeGroupId(List<Integer> activeVolumeGroupIds) {
        for (Integer priorityVolumeGroupId : mVolumeGroupPriorities) {
            if (activeVolumeGroupIds.contains(priorityVolumeGroupId)) {
                return priorityVolumeGroupId;
            }
        }
        // Returned when no active id appears in the ranking, including when the list is empty.
        return 0;
    }

    public String getBusAddressForUsage(int usage) {
        // Always queries the primary audio zone, whatever zone the caller is in.
        AudioDeviceInfo deviceInfo = mCarAudioManager.getOutputDeviceForUsage(CarAudioManager.PRIMARY_AUDIO_ZONE, usage);
        return deviceInfo.getAddress();
    }

    /**
     * Prints each ranked group in priority order with its known usages and its primary-zone
     * volume.
     */
    public void dump(PrintWriter pw) {
        pw.println("VolumePolicy:");

        pw.println("Volume Group Priorities: ");
        for (Integer volumeGroupId : mVolumeGroupPriorities) {
            pw.print(volumeGroupId + ": ");
            for (int usage : mCarAudioManager.getUsagesForVolumeGroupId(volumeGroupId)) {
                if(usage != AudioAttributes.USAGE_UNKNOWN) {
                    pw.print(VolumePolicy.usageToString(usage) + ", ");
                }
            }

            if(mCarAudioManager != null) {
                pw.print(" :: Volume(" + mCarAudioManager.getGroupVolume(CarAudioManager.PRIMARY_AUDIO_ZONE,
                        volumeGroupId) + ")");
            }
            pw.println();
        }
        pw.println();
    }

    /**
     * Any usage not listed, including USAGE_UNKNOWN, maps to UNKNOWN_USAGE.
     */
    public static String usageToString(int usage) {
        switch (usage) {
            case AudioAttributes.USAGE_MEDIA:
                return "USAGE_MEDIA";
            case AudioAttributes.USAGE_VOICE_COMMUNICATION:
                return "USAGE_VOICE_COMMUNICATION";
            case AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING:
                return "USAGE_VOICE_COMMUNICATION_SIGNALLING";
            case AudioAttributes.USAGE_ALARM:
                return "USAGE_ALARM";
            case AudioAttributes.USAGE_NOTIFICATION:
                return "USAGE_NOTIFICATION";
            case AudioAttributes.USAGE_NOTIFICATION_RINGTONE:
                return "USAGE_NOTIFICATION_RINGTONE";
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST:
                return "USAGE_NOTIFICATION_COMMUNICATION_REQUEST";
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT:
                return "USAGE_NOTIFICATION_COMMUNICATION_INSTANT";
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED:
                return "USAGE_NOTIFICATION_COMMUNICATION_DELAYED";
            case AudioAttributes.USAGE_NOTIFICATION_EVENT:
                return "USAGE_NOTIFICATION_EVENT";
            case AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY:
                return "USAGE_ASSISTANCE_ACCESSIBILITY";
            case AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE:
                return "USAGE_ASSISTANCE_NAVIGATION_GUIDANCE";
            case AudioAttributes.USAGE_ASSISTANCE_SONIFICATION:
                return "USAGE_ASSISTANCE_SONIFICATION";
            case AudioAttributes.USAGE_GAME:
                return "USAGE_GAME";
            case AudioAttributes.USAGE_ASSISTANT:
                return "USAGE_ASSISTANT";

            //OEM_AUDIO_USAGE_SAFETY_START
            case AudioAttributes.USAGE_EMERGENCY:
                return "USAGE_EMERGENCY";
            case AudioAttributes.USAGE_SAFETY:
                return "USAGE_SAFETY";
            case AudioAttributes.USAGE_VEHICLE_STATUS:
                return "USAGE_VEHICLE_STATUS";
            case AudioAttributes.USAGE_ANNOUNCEMENT:
                return "USAGE_ANNOUNCEMENT";
            //OEM_AUDIO_USAGE_SAFETY_END

            default:
                return "UNKNOWN_USAGE";
        }
    }

    /**
     * Builds a new list of 20 usages on each call, so callers may modify it freely; enforcers
     * resolve a volume group for each entry.
     */
    public static List<Integer> getAllUsageConstants() {
        List<Integer> usages = new ArrayList<>(); 
        usages.add(AudioAttributes.USAGE_MEDIA);
        usages.add(AudioAttributes.USAGE_VOICE_COMMUNICATION);
        usages.add(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING);
        usages.add(AudioAttributes.USAGE_ALARM);
        usages.add(AudioAttributes.USAGE_NOTIFICATION);
        usages.add(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
        usages.add(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST);
        usages.add(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
        usages.add(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED);
        usages.add(AudioAttributes.USAGE_NOTIFICATION_EVENT);
        usages.add(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY);
        usages.add(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);
        usages.add(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION);
        usages.add(AudioAttributes.USAGE_GAME);
        usages.add(AudioAttributes.USAGE_ASSISTANT);

        //OEM_AUDIO_USAGE_SAFETY_START
        usages.add(AudioAttributes.USAGE_SAFETY);
        usages.add(AudioAttributes.USAGE_ANNOUNCEMENT);
        usages.add(AudioAttributes.USAGE_EMERGENCY);
        usages.add(AudioAttributes.USAGE_VEHICLE_STATUS);
        //OEM_AUDIO_USAGE_SAFETY_END

        usages.add(AudioAttributes.USAGE_UNKNOWN);
        return usages;
    }
}
