/*
 * Host stand-in: the car service's audio part (ICarAudio). Volume groups by usage, each played on
 * its own bus, with their volume, maximum and mute; setGroupVolume and setVolumeGroupMute are
 * printed and told to the volume callbacks with the caller's flags. The buses are the audio
 * server's output devices.
 */
package host;

import static android.media.AudioAttributes.*;
import static org.robolectric.Shadows.shadowOf;

import android.car.media.ICarAudio;
import android.car.media.ICarVolumeCallback;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * A group's index is also its bus index: group n owns USAGES[n], plays on BUSES[n], and has
 * MAX_VOLUME[n] and starting volume mVolume[n], so these arrays must keep the same length and
 * order. The zone argument is ignored in every call. The constructor registers the buses as
 * AudioManager outputs through the Robolectric shadow.
 */
class CarAudio extends ICarAudio.Default {
    static final String[] BUSES =
            {"BUS00_MEDIA", "BUS01_NAVI", "BUS02_ASSISTANT", "BUS03_SYSTEM", "BUS04_PHONE"};
    private static final int[][] USAGES = {
            {USAGE_MEDIA, USAGE_GAME, USAGE_UNKNOWN},
            {USAGE_ASSISTANCE_NAVIGATION_GUIDANCE},
            {USAGE_ASSISTANT, USAGE_ASSISTANCE_ACCESSIBILITY},
            {USAGE_ASSISTANCE_SONIFICATION, USAGE_ALARM, USAGE_NOTIFICATION,
                    USAGE_NOTIFICATION_COMMUNICATION_REQUEST,
                    USAGE_NOTIFICATION_COMMUNICATION_INSTANT,
                    USAGE_NOTIFICATION_COMMUNICATION_DELAYED, USAGE_NOTIFICATION_EVENT,
                    USAGE_EMERGENCY, USAGE_SAFETY, USAGE_VEHICLE_STATUS, USAGE_ANNOUNCEMENT},
            {USAGE_VOICE_COMMUNICATION, USAGE_VOICE_COMMUNICATION_SIGNALLING,
                    USAGE_NOTIFICATION_RINGTONE}};
    private static final int[] MAX_VOLUME = {45, 45, 45, 5, 45};

    private final Binder mBinder = new Binder();
    private final int[] mVolume = {20, 20, 20, 3, 20};
    private final boolean[] mMuted = new boolean[BUSES.length];
    private final List<ICarVolumeCallback> mCallbacks = new ArrayList<>();

    CarAudio(Context context) {
        mBinder.attachInterface(this, ICarAudio.Stub.DESCRIPTOR);
        List<AudioDeviceInfo> outputs = new ArrayList<>();
        for (String bus : BUSES) {
            outputs.add(new AudioDeviceInfo(
                    ShadowHostAudioManager.busPort(AudioSystem.DEVICE_OUT_BUS, bus)));
        }
        shadowOf(context.getSystemService(AudioManager.class)).setOutputDevices(outputs);
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    @Override
    public int getVolumeGroupIdForUsage(int zoneId, int usage) {
        for (int group = 0; group < USAGES.length; group++) {
            for (int groupUsage : USAGES[group]) {
                if (groupUsage == usage) {
                    return group;
                }
            }
        }
        return -1;
    }

    /** The first usage routed to a bus. */
    static int usageForBus(String bus) {
        return USAGES[List.of(BUSES).indexOf(bus)][0];
    }

    @Override
    public int[] getUsagesForVolumeGroupId(int zoneId, int groupId) {
        return USAGES[groupId].clone();
    }

    @Override
    public String getOutputDeviceAddressForUsage(int zoneId, int usage) {
        return BUSES[getVolumeGroupIdForUsage(zoneId, usage)];
    }

    @Override
    public int getGroupVolume(int zoneId, int groupId) {
        return mVolume[groupId];
    }

    @Override
    public int getGroupMaxVolume(int zoneId, int groupId) {
        return MAX_VOLUME[groupId];
    }

    @Override
    public void setGroupVolume(int zoneId, int groupId, int index, int flags)
            throws RemoteException {
        HeadUnit.println("car: setGroupVolume " + groupId + " " + index + " flags 0x"
                + Integer.toHexString(flags));
        mVolume[groupId] = index;
        for (ICarVolumeCallback callback : mCallbacks) {
            callback.onGroupVolumeChanged(zoneId, groupId, flags);
        }
    }

    @Override
    public boolean isVolumeGroupMuted(int zoneId, int groupId) {
        return mMuted[groupId];
    }

    @Override
    public void setVolumeGroupMute(int zoneId, int groupId, boolean mute, int flags)
            throws RemoteException {
        HeadUnit.println("car: setVolumeGroupMute " + groupId + " " + mute + " flags 0x"
                + Integer.toHexString(flags));
        mMuted[groupId] = mute;
        for (ICarVolumeCallback callback : mCallbacks) {
            callback.onGroupMuteChanged(zoneId, groupId, flags);
        }
    }

    @Override
    public void registerVolumeCallback(IBinder binder) {
        mCallbacks.add(ICarVolumeCallback.Stub.asInterface(binder));
    }

    @Override
    public void unregisterVolumeCallback(IBinder binder) {
        mCallbacks.remove(ICarVolumeCallback.Stub.asInterface(binder));
    }
}
