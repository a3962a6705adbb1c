package com.drarilix.audio;

import android.car.media.CarAudioManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.os.Process;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Base for enforcers that cap group volumes. All shared state is static and guarded by mLock: the
 * first enforcer with group ids saves the volumes, and the last instance of each class restores
 * its groups.
 */
abstract class VolumeEnforcer {
    
    public static final String TAG = "OemAudioService.VolumeEnforcer";

    /**
     * [Recovery 전 복원시 참고할 Volume 값]<br><br>
     * This table stores volumes that need to be loaded when an Enforcer's Recovery is executed.
     */
    protected static Map<Integer, Integer> recoveryVolumeByGroupId = Collections.synchronizedMap(new HashMap<>());
    /**
     * [타겟 Audio Group 별 Enforcer 내장 객체]<br><br>
     * This table stores Enforcer instances based on the group ID of each channel.
     */
    protected static Map<Integer, Map<String, VolumeEnforcer>> groupIdsToRestoreMap = Collections.synchronizedMap(new HashMap<>());
    
    protected static CarAudioManager carAudioManager;
    protected static List<OemAudioHalStream> oemAudioHalStreams;
    /** 현재 작동 중인 Enforcer */
    protected static Set<VolumeEnforcer> activeInstances = Collections.synchronizedSet(new HashSet<>()); // Runnings
    /** blocker */
    protected static final Object mLock = new Object();

    protected Set<Integer> groupIds;
    protected Map<Integer, Boolean> targetUsages;

    /**
     * The base returns 0. restoreVolumes takes the lowest value among the remaining enforcers, so
     * a remaining enforcer that does not override this keeps its groups from being raised.
     */
    protected int getEnforceVolume() {
        return 0;
    }

    protected abstract void start();

    protected abstract void stop();

    /**
     * Returns the volume group ids this Enforcer acts on.
     */
    protected Set<Integer> getEnforceGroupIds() {
        return groupIds;
    }

    /**
     * While any Enforcer is active, stores the changed group volume as its recovery volume,<br>
     * unless the change carries the 0x80000000 flag that the Enforcers themselves set.
     * @param groupId
     * @param flags
     */
    public static void onVolumeChanged(int zoneId, int groupId, int flags) {
        synchronized (mLock) {
            if (hasActiveInstances()) { // Enforcer가 한 개라도 작동 중이면
                int volume = carAudioManager.getGroupVolume(groupId);
                // 0x80000000 equals Integer.MIN_VALUE, which enforcers pass to setGroupVolume. A
                // change without it becomes the new recovery target.
                if ((flags & 0x80000000) == 0) {
                    // ======== 진행중에 변경되면 새로 저장 ========
                    recoveryVolumeByGroupId.put(groupId, volume);
                } else { // Enforcer가 변경한 음량은 저장하지 않는다.
                    Log.d(TAG, "onVolumeChanged() groupId:"+groupId+", volume:"+volume+", recoveryVolumeByGroupId:"+recoveryVolumeByGroupId.toString());
                }
            }
        }
    }

    public static void onUserChanged(int userId) {
    }

    public static void setCarAudioManager(CarAudioManager carAudioManager) {
        VolumeEnforcer.carAudioManager = carAudioManager;
    }

    public static void setOemAudioHalStreams(List<OemAudioHalStream> oemAudioHalStreams) {
        VolumeEnforcer.oemAudioHalStreams = oemAudioHalStreams;
    }

    /**
     * Saves the current volumes when the first Enforcer with group ids starts,
     * and registers the instance for each of its group ids on the first instance of its class.
     */
    protected static void activateInstance(VolumeEnforcer instance) {
        // Volumes are saved only when no active enforcer has group ids, so a later enforcer cannot
        // overwrite them with already capped values.
        if (!hasActiveInstancesWithCondition(k -> k.getEnforceGroupIds() != null)) {
            if (instance.getEnforceGroupIds() != null) {
                saveVolumes(instance);
            }
        }

        // 인스턴스가 처음인 경우에만 수행
        if (!hasActiveInstances(instance.getClass()) && instance.getEnforceGroupIds() != null) {
            // Entries are keyed by simple class name, so each group holds at most one enforcer per
            // class.
            synchronized (groupIdsToRestoreMap) {
                for (int groupId : instance.getEnforceGroupIds()) {
                    groupIdsToRestoreMap.computeIfAbsent(groupId, k -> new HashMap<String, VolumeEnforcer>()).put(instance.getClass().getSimpleName(), instance);
                }
            }
            Log.d(TAG, "saveVolumes(). groupIdsToRestoreMap :"+groupIdsToRestoreMap.toString());
        }
        // 마지막으로 인스턴스를 실행
        activeInstances.add(instance);
    }

    /**
     * Removes the instance from the active ones and restores the volumes
     * when no other instance of its class is active.
     */
    protected static void deactivateInstance(VolumeEnforcer instance) {
        // Removed first, so the check below sees only the other active instances.
        activeInstances.remove(instance);
        if (!hasActiveInstances(instance.getClass()) && instance.getEnforceGroupIds() != null) {
            restoreVolumes(instance);
        }
    }

    /**
     * Keys are group max volumes. A max volume not listed here falls through in getEnforcerVolume.
     */
    protected Map<Integer, Integer> reduceVolumeTable = new HashMap<Integer, Integer>() { 
            {
                put(VolumeConfigByStep.MAX_VOL_45STEP, VolumeConfigByStep.REDUCE_VOL_45STEP);
                put(VolumeConfigByStep.MAX_VOL_5STEP, VolumeConfigByStep.REDUCE_VOL_5STEP);
            }
    };

    /**
     * For example, a group with max 45 returns 5 and one with max 5 returns 1. Any other max
     * returns the current volume, so start() changes nothing for that group.
     */
    protected int getEnforcerVolume(int groupId) {
        int maxVolume = carAudioManager.getGroupMaxVolume(groupId);
        // Look up the reduced volume for the group's max volume step
        for (int volumeStep : reduceVolumeTable.keySet()) {
            if (maxVolume == volumeStep) {
                return reduceVolumeTable.get(volumeStep);
            }
        }
        Log.e(TAG, "No Matching Enforcer Table, return current Volume : " + carAudioManager.getGroupVolume(groupId));
        return carAudioManager.getGroupVolume(groupId);
    }

    public static boolean hasActiveInstances() {
        return !activeInstances.isEmpty();
    }

    public static boolean hasActiveInstances(Class<?> instanceType) {
        for (VolumeEnforcer instance : activeInstances) {
            if (instanceType.isInstance(instance)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasActiveInstancesWithCondition(Predicate<VolumeEnforcer> condition) {
        for (VolumeEnforcer instance : activeInstances) {
            if (condition.test(instance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the volume of every usage's group, not only this instance's groups, and overwrites
     * earlier entries.
     */
    private static void saveVolumes(VolumeEnforcer instance) {
		// Usage로 groupId를 받아와 그 groupId의 volume을 저장한다
        for (int usage:VolumePolicy.getAllUsageConstants()) {
            int groupId = carAudioManager.getVolumeGroupIdForUsage(usage);
            recoveryVolumeByGroupId.put(groupId, carAudioManager.getGroupVolume(groupId));     
        }
        Log.d(TAG, "saveVolumes(). recoveryVolumeByGroupId :"+recoveryVolumeByGroupId.toString());
    }

    private static void restoreVolumes(VolumeEnforcer instance) {
        // 해당 클래스의 이름을 저장한다
        String instanceClassName = instance.getClass().getSimpleName();

        synchronized (groupIdsToRestoreMap) {
            
            // Drops this class from the group's registry, then caps the restore at the lowest
            // enforce volume of the classes still registered.
            for (int groupId : instance.getEnforceGroupIds()) {
                Map<String, VolumeEnforcer> enforcers = groupIdsToRestoreMap.get(groupId);

                // MAX_VALUE means no enforcer remains, so the min below yields the recovery
                // volume.
                int minEnforceVolume = Integer.MAX_VALUE;
                if (enforcers != null) {
                    enforcers.remove(instanceClassName); // 해당 instance 제거
                    for (VolumeEnforcer enforcer : enforcers.values()) { // 나머지 instance 순환
                        int enforceVolume = enforcer.getEnforceVolume(); // 남은 값 중 가장 낮은 값 세팅
                        if (enforceVolume < minEnforceVolume) {
                            minEnforceVolume = enforceVolume;
                        }
                    }
                    Log.d(TAG, "restoreVolumes. groupId:"+groupId+", minEnforceVolume:"+minEnforceVolume+", enforcers:"+enforcers.toString());
                }

                int currentVolume = carAudioManager.getGroupVolume(groupId);
                // Without a saved value the current volume is used, so the target cannot exceed it
                // and nothing changes.
                int recoveryVolume = recoveryVolumeByGroupId.getOrDefault(groupId, currentVolume); // Enforcer 진행 시작시점의 음량 저장값
                int targetVolume = Math.min(recoveryVolume, minEnforceVolume);
                
                // Only raises the volume. For example, recovery 20 with no enforcer left and
                // current 5 goes to 20. With a remaining enforcer at 5, the volume stays at 5.
                if (currentVolume < targetVolume) {
                    // MIN_VALUE marks this change as made by an enforcer, so onVolumeChanged does
                    // not record it. 0x40000000 is added only when a ParkingSafety stops.
                    int flags = Integer.MIN_VALUE;
                    if(instance.getClass() == ParkingSafety.class) {
                        flags |= 0x40000000;
                    }
                    carAudioManager.setGroupVolume(groupId, targetVolume, flags);
                    Log.d(TAG, "restoreVolumes(). groupId:"+groupId+", volume:"+currentVolume+"->"+targetVolume+", flags:"+Integer.toHexString(flags));
                }

            }
        }

        // Saved volumes are cleared only when no enforcer with group ids remains, so the next
        // first enforcer saves fresh values.
        if (!hasActiveInstancesWithCondition(k -> k.groupIds != null)) {
            recoveryVolumeByGroupId.clear();
            Log.d(TAG, "restoreVolumes(). clean recoveryVolumeByGroupId :"+recoveryVolumeByGroupId.toString());
        }
    }

    /**
     * Builds client info for the navigation guidance usage with this process's pid and uid, the
     * given piid and type, and the given ducking and speaker settings.
     */
    protected AudioClientInfo getClientInfoForExtraEnforcerOnNaviChannel(int duckingMode, int speakerChannel, int piid, AudioClientInfo.StreamType type) {
        int usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
        int groupId = carAudioManager.getVolumeGroupIdForUsage(usage);
        AudioClientInfo clientInfo = new AudioClientInfo(piid, Process.myPid(), Process.myUid(), usage, getBusAddressForUsage(usage), groupId, type);
        AudioClientInfoExtra.Builder builder = new AudioClientInfoExtra.Builder();
        builder.setDuckingMode(duckingMode);
        builder.setSpeakerChannel(speakerChannel);
        clientInfo.setExtra(builder.build());

        return clientInfo;
    }

    protected String getBusAddressForUsage(int usage) {
        // Looks up zone 0 only.
        AudioDeviceInfo deviceInfo = carAudioManager.getOutputDeviceForUsage(CarAudioManager.PRIMARY_AUDIO_ZONE, usage);
        return deviceInfo.getAddress();
    }
}
