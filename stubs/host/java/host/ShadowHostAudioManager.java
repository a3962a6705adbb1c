/*
 * Host stand-in: the audio server's part that Robolectric lacks (a Robolectric shadow of
 * AudioManager). Its bus devices, the players with their device and attributes, told to the
 * playback callbacks on their handlers, the audio patches, told to the port update listeners, and
 * the server's death. HeadUnit plays the apps and the server: "play", "stop", "patch", "unpatch",
 * "audioserver died".
 */
package host;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;
import android.media.AudioPatch;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioPortConfig;
import android.media.AudioSystem;
import android.media.PlayerBase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(value = AudioManager.class, isInAndroidSdk = false)
public class ShadowHostAudioManager extends ShadowAudioManager {
    private static final List<AudioPlaybackConfiguration> sPlayers = new ArrayList<>();
    private static final Map<AudioManager.AudioPlaybackCallback, Handler> sPlaybackCallbacks =
            new LinkedHashMap<>();
    private static final List<AudioManager.OnAudioPortUpdateListener> sPortListeners =
            new ArrayList<>();
    private static final Map<String, AudioPatch> sPatches = new LinkedHashMap<>();
    private static final Map<String, AudioPlaybackConfiguration> sPatchPlayers = new LinkedHashMap<>();
    private static int sNextPiid = 100;

    /** An audio server's bus device port. */
    static AudioDevicePort busPort(int type, String address) {
        return ReflectionHelpers.callConstructor(AudioDevicePort.class,
                ClassParameter.from(handleClass(), handle(address.hashCode())),
                ClassParameter.from(String.class, address),
                ClassParameter.from(List.class, List.of()),
                ClassParameter.from(AudioGain[].class, new AudioGain[0]),
                ClassParameter.from(int.class, type),
                ClassParameter.from(String.class, address),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(List.class, List.of()));
    }

    private static Class<?> handleClass() {
        return ReflectionHelpers.loadClass(AudioManager.class.getClassLoader(),
                "android.media.AudioHandle");
    }

    private static Object handle(int id) {
        return ReflectionHelpers.callConstructor(handleClass(), ClassParameter.from(int.class, id));
    }

    @Implementation
    protected static AudioDeviceInfo getDeviceForPortId(int portId, int flags) {
        for (AudioDeviceInfo device : RuntimeEnvironment.getApplication()
                .getSystemService(AudioManager.class).getDevices(flags)) {
            if (device.getId() == portId) {
                return device;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected void registerAudioPlaybackCallback(AudioManager.AudioPlaybackCallback callback,
            Handler handler) {
        // A null callback is stored here, unlike AudioManager, which throws
        // IllegalArgumentException for it.
        sPlaybackCallbacks.put(callback, handler);
    }

    @Implementation
    @Override
    protected void unregisterAudioPlaybackCallback(AudioManager.AudioPlaybackCallback callback) {
        sPlaybackCallbacks.remove(callback);
    }

    @Implementation
    @Override
    protected List<AudioPlaybackConfiguration> getActivePlaybackConfigurations() {
        List<AudioPlaybackConfiguration> active = new ArrayList<>();
        for (AudioPlaybackConfiguration player : sPlayers) {
            if (player.isActive()) {
                active.add(player);
            }
        }
        return active;
    }

    @Implementation
    protected void registerAudioPortUpdateListener(AudioManager.OnAudioPortUpdateListener l) {
        sPortListeners.add(l);
    }

    @Implementation
    protected void unregisterAudioPortUpdateListener(AudioManager.OnAudioPortUpdateListener l) {
        sPortListeners.remove(l);
    }

    /** A player of the usage starts on the usage's output bus. */
    static void play(int usage, Bundle extras, int playerType, String busAddress) {
        AudioAttributes.Builder attributes = new AudioAttributes.Builder();
        if (!extras.isEmpty()) {
            attributes.addBundle(extras);
        }
        if (AudioAttributes.isSystemUsage(usage)) {
            attributes.setSystemUsage(usage);
        } else {
            attributes.setUsage(usage);
        }
        Object idCard = ReflectionHelpers.callConstructor(PlayerBase.PlayerIdCard.class,
                ClassParameter.from(int.class, playerType),
                ClassParameter.from(AudioAttributes.class, attributes.build()),
                ClassParameter.from(android.media.IPlayer.class, null),
                ClassParameter.from(int.class, 0));
        AudioPlaybackConfiguration player = new AudioPlaybackConfiguration(
                (PlayerBase.PlayerIdCard) idCard, sNextPiid++, Process.myUid(), Process.myPid());
        player.handleStateEvent(AudioPlaybackConfiguration.PLAYER_STATE_STARTED,
                busPort(AudioSystem.DEVICE_OUT_BUS, busAddress).id());
        sPlayers.add(player);
        dispatchPlayers();
        if (playerType == AudioPlaybackConfiguration.PLAYER_TYPE_HW_SOURCE) {
            sPatchPlayers.put(busAddress, player);
        }
    }

    /** The latest app player of the usage stops and is released. */
    static void stop(int usage) {
        for (int i = sPlayers.size() - 1; i >= 0; i--) {
            AudioPlaybackConfiguration player = sPlayers.get(i);
            if (player.getAudioAttributes().getSystemUsage() == usage
                    && player.getPlayerType() != AudioPlaybackConfiguration.PLAYER_TYPE_HW_SOURCE) {
                stop(player);
                return;
            }
        }
    }

    private static void stop(AudioPlaybackConfiguration player) {
        player.handleStateEvent(AudioPlaybackConfiguration.PLAYER_STATE_STOPPED,
                AudioPlaybackConfiguration.PLAYER_DEVICEID_INVALID);
        dispatchPlayers();
        sPlayers.remove(player);
    }

    private static void dispatchPlayers() {
        List<AudioPlaybackConfiguration> players = new ArrayList<>(sPlayers);
        sPlaybackCallbacks.forEach((callback, handler) -> {
            // A null handler makes this stub call the callback at once on the caller's thread,
            // unlike AudioManager, which then posts it to the main looper.
            if (handler == null) {
                callback.onPlaybackConfigChanged(players);
            } else {
                handler.post(() -> callback.onPlaybackConfigChanged(players));
            }
        });
    }

    /**
     * A patch from an input bus to an output bus: the server lists it, then plays it on the
     * output bus as a hardware-source player of the usage routed there.
     */
    static void patch(String inputBus, String outputBus, int usage) {
        AudioPortConfig source = busPort(AudioSystem.DEVICE_IN_BUS, inputBus).buildConfig(48000,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, null);
        AudioPortConfig sink = busPort(AudioSystem.DEVICE_OUT_BUS, outputBus).buildConfig(48000,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, null);
        sPatches.put(inputBus, ReflectionHelpers.callConstructor(AudioPatch.class,
                ClassParameter.from(handleClass(), handle(inputBus.hashCode())),
                ClassParameter.from(AudioPortConfig[].class, new AudioPortConfig[] {source}),
                ClassParameter.from(AudioPortConfig[].class, new AudioPortConfig[] {sink})));
        dispatchPatches();
        play(usage, new Bundle(), AudioPlaybackConfiguration.PLAYER_TYPE_HW_SOURCE, outputBus);
    }

    static void unpatch(String inputBus) {
        AudioPatch patch = sPatches.remove(inputBus);
        if (patch != null) {
            AudioPlaybackConfiguration player =
                    sPatchPlayers.remove(((AudioDevicePort) patch.sinks()[0].port()).address());
            if (player != null) {
                stop(player);
            }
            dispatchPatches();
        }
    }

    private static void dispatchPatches() {
        AudioPatch[] patches = sPatches.values().toArray(new AudioPatch[0]);
        for (AudioManager.OnAudioPortUpdateListener listener : new ArrayList<>(sPortListeners)) {
            listener.onAudioPatchListUpdate(patches);
        }
    }

    /** The audio server dies: its players and patches go with it. */
    static void died() {
        sPlayers.clear();
        sPatches.clear();
        sPatchPlayers.clear();
        for (AudioManager.OnAudioPortUpdateListener listener : new ArrayList<>(sPortListeners)) {
            listener.onServiceDied();
        }
    }

    @Resetter
    public static void reset() {
        sPlayers.clear();
        sPlaybackCallbacks.clear();
        sPortListeners.clear();
        sPatches.clear();
        sPatchPlayers.clear();
        ShadowAudioManager.reset();
    }
}
