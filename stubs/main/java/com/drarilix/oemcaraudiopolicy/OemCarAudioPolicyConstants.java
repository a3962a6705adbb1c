/*
 * Stand-in for the car audio policy module (outside code): its volume priorities, the audio
 * attributes of the usages that VolumePolicy names, highest priority first.
 */
package com.drarilix.oemcaraudiopolicy;

import android.media.AudioAttributes;

public final class OemCarAudioPolicyConstants {
    private static final int[] USAGES_BY_PRIORITY = {
            AudioAttributes.USAGE_EMERGENCY,
            AudioAttributes.USAGE_SAFETY,
            AudioAttributes.USAGE_VOICE_COMMUNICATION,
            AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING,
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
            AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
            AudioAttributes.USAGE_ASSISTANT,
            AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY,
            AudioAttributes.USAGE_VEHICLE_STATUS,
            AudioAttributes.USAGE_ANNOUNCEMENT,
            AudioAttributes.USAGE_ALARM,
            AudioAttributes.USAGE_NOTIFICATION,
            AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST,
            AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT,
            AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED,
            AudioAttributes.USAGE_NOTIFICATION_EVENT,
            AudioAttributes.USAGE_ASSISTANCE_SONIFICATION,
            AudioAttributes.USAGE_MEDIA,
            AudioAttributes.USAGE_GAME,
            AudioAttributes.USAGE_UNKNOWN,
    };

    public static final AudioAttributes[] VOLUME_PRIORITIES =
            new AudioAttributes[USAGES_BY_PRIORITY.length];

    static {
        for (int i = 0; i < USAGES_BY_PRIORITY.length; i++) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            if (AudioAttributes.isSystemUsage(USAGES_BY_PRIORITY[i])) {
                builder.setSystemUsage(USAGES_BY_PRIORITY[i]);
            } else {
                builder.setUsage(USAGES_BY_PRIORITY[i]);
            }
            VOLUME_PRIORITIES[i] = builder.build();
        }
    }

    private OemCarAudioPolicyConstants() {
    }
}
