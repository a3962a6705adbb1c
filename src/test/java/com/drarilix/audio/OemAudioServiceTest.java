/*
 * Covers the OEM audio service's binder API from end to end. The tests cover audio and mic modes,
 * per-user sound settings and their precedence, volume enforcers, driving safety ducking, tuning
 * versions, availability decided by ADAS properties, car power states, the mute key and a debug
 * property. Each test boots a head unit and binds the service and the car audio manager, and
 * afterwards releases every enforcer under owner "test". Three callback stubs append to one list,
 * so an assert on it checks both which events fired and their order across callback types. HAL and
 * car calls are checked as text in the head unit's output, and printed isolates the text a single
 * call produced.
 */
package com.drarilix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.car.Car;
import android.car.media.CarAudioManager;
import android.content.Context;
import android.os.ServiceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import drarilix.audio.AudioModeAttributes;
import drarilix.audio.IOemAudioService;
import drarilix.audio.IOemAudioSettingChangeCallback;
import drarilix.audio.IOemModeChangeCallback;
import drarilix.audio.IVolumeEnforcerListener;
import drarilix.audio.MicModeAttributes;
import host.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class OemAudioServiceTest {
    /**
     * Volume group ids for the car audio manager: 0 is media, 1 is navigation.
     */
    private static final int MEDIA_GROUP = 0;
    private static final int NAVI_GROUP = 1;

    private Context mContext;
    private IOemAudioService mService;
    private CarAudioManager mCarAudio;
    /**
     * Filled by all three callbacks, in the order the service calls them.
     */
    private final List<String> mHeard = new ArrayList<>();

    private final IOemModeChangeCallback mModeCallback = new IOemModeChangeCallback.Stub() {
        @Override
        public void onAudioModeChanged(AudioModeAttributes ama) {
            // Records the raw mode number, so the expected strings hold numbers such as 15 and 9.
            mHeard.add("audio mode " + ama.getAudioMode());
        }

        @Override
        public void onMicModeChanged(MicModeAttributes mma) {
            // Records the attribute's mic mode, not the DSP mode sent to the HAL; for a Bluetooth
            // call these are 3 and 7.
            mHeard.add("mic mode " + mma.getMicMode());
        }
    };
    private final IOemAudioSettingChangeCallback mSettingCallback =
            new IOemAudioSettingChangeCallback.Stub() {
                @Override
                public void onAudioSettingChanged(String settingName) {
                    mHeard.add("setting " + settingName);
                }
            };
    private final IVolumeEnforcerListener mEnforcerCallback = new IVolumeEnforcerListener.Stub() {
        @Override
        public void onVolumeEnforcerStatusChanged(int volumeEnforcer, boolean on) {
            mHeard.add("enforcer " + volumeEnforcer + " " + on);
        }
    };

    @Before
    public void setUp() throws Exception {
        mContext = HeadUnit.boot();
        mService = IOemAudioService.Stub.asInterface(ServiceManager.getService("oemaudio"));
        mCarAudio = (CarAudioManager) Car.createCar(mContext).getCarManager(Car.AUDIO_SERVICE);
    }

    @After
    public void releaseEnforcers() throws Exception {
        // Releases types 0 to 3 under owner "test" whether or not they were set, then idles the
        // head unit, so no enforcer leaks into the next test.
        for (int type = 0; type < 4; type++) {
            mService.releaseVolumeEnforcer("test", type);
        }
        HeadUnit.idle();
    }

    /** What the stand-ins printed for the calls, once the service's threads have run. */
    private static String printed(Runnable calls) throws Exception {
        // Only output written after this offset is returned, so boot lines or earlier calls can't
        // satisfy an assert.
        int start = HeadUnit.output().length();
        calls.run();
        // Without this step, work the service hands to its threads could land after the substring
        // is taken and be missed.
        HeadUnit.run("wait 0");
        return HeadUnit.output().substring(start);
    }

    private interface Call {
        void run() throws Exception;
    }

    private static Runnable call(Call call) {
        return () -> {
            try {
                call.run();
            } catch (Exception e) {
                // Any exception, such as a RemoteException, becomes an AssertionError that keeps
                // the cause, so a failed binder call fails the test.
                throw new AssertionError(e);
            }
        };
    }

    @Test
    public void startBuildsTheStreamsSendsTheSettingsAndConnectsToTheCar() throws Exception {
        // Output from boot alone. Each setting's default must have reached the HAL during start.
        String boot = HeadUnit.output();
        for (String setting : new String[] {"FADER 10", "BALANCE 10", "BASS 10", "MID 10",
                "TREBLE 10", "SDVC 0", "RADIO_NOISE_CONTROL 0", "NAVI_PRIORITY_MODE 2"}) {
            assertTrue(boot.contains("audiohal: setSoundSetting " + setting + "\n"));
        }
        String dump = HeadUnit.run("dumpsys oemaudio");
        // The navigation stream owns both the navigation and the assistant buses, which is why the
        // assistant follows the navigation group's volume in the playback tests.
        assertTrue(dump.contains("[NAVI] UpstreamBusAddresses: [BUS01_NAVI, BUS02_ASSISTANT]"));
        assertTrue(dump.contains("Amp Type : 1"));
        assertTrue(dump.contains("4: USAGE_VOICE_COMMUNICATION"));
        // Car power ON reaches the HAL as power state 6.
        assertTrue(HeadUnit.run("car power ON").contains("audiohal: setPowerState 6"));
    }

    @Test
    public void audioModeReachesTheHalAndTheCallbacks() throws Exception {
        mService.registerOemModeChangeCallback(mModeCallback.asBinder());
        AudioModeAttributes btCall = new AudioModeAttributes.Builder()
                .setAudioMode(AudioModeAttributes.AUDIO_MODE_BLUETOOTH)
                .setSourceType(AudioModeAttributes.SOURCE_TYPE_BLUETOOTH_CALL)
                .setSamplingRate(48000).build();
        // Setting the Bluetooth mode sends mode 15 and source id 2 to the HAL.
        assertTrue(printed(call(() -> mService.setAudioMode(btCall)))
                .contains("audiohal: setAudioMode 15 2\n"));
        assertEquals(btCall, mService.getAudioMode());
        // Releasing attributes with a different mode, 16, leaves the held mode in place.
        mService.releaseAudioMode(new AudioModeAttributes.Builder().setAudioMode(16).build());
        assertEquals(btCall, mService.getAudioMode());
        // Releasing the held mode returns to the default, sent as mode 9 with source id -1.
        assertTrue(printed(call(() -> mService.releaseAudioMode(btCall)))
                .contains("audiohal: setAudioMode 9 -1\n"));
        assertEquals(AudioModeAttributes.AUDIO_MODE_DEFAULT, mService.getAudioMode().getAudioMode());
        assertEquals(List.of("audio mode 15", "audio mode 9"), mHeard);
    }

    @Test
    public void micModeReachesTheHalAndTheCallbacks() throws Exception {
        mService.registerOemModeChangeCallback(mModeCallback.asBinder());
        MicModeAttributes btCall = new MicModeAttributes.Builder()
                .setMicMode(MicModeAttributes.MIC_MODE_BLUETOOTH_CALL).setSamplingRate(8000).build();
        // The HAL gets DSP mode 7, the value AudioPolicyTest expects for a Bluetooth call at 8000
        // Hz.
        assertTrue(printed(call(() -> mService.setMicMode(btCall))).contains("audiohal: setMicMode 7\n"));
        assertEquals(btCall, mService.getMicMode());
        assertTrue(printed(call(() -> mService.releaseMicMode(btCall))).contains("setMicMode 0\n"));
        mService.unregisterOemModeChangeCallback(mModeCallback.asBinder());
        // After unregistering, this set is not heard, so the list holds only the set and the
        // release.
        mService.setMicMode(btCall);
        assertEquals(List.of("mic mode 3", "mic mode 0"), mHeard);
    }

    @Test
    public void soundSettingsAreValidatedKeptPerUserAndSentByTheirStrategy() throws Exception {
        mService.registerOemAudioSettingChangeCallback(mSettingCallback.asBinder());
        // The setting name is matched without regard to case: "bass" is stored and sent as BASS.
        assertTrue(printed(call(() -> mService.setAudioSetting("bass", "15")))
                .contains("audiohal: setSoundSetting BASS 15\n"));
        assertEquals("15", mService.getAudioSetting("BASS"));
        // The value is also kept in system settings under the "OemAudioSetting." prefix.
        assertEquals(15, Settings.System.getInt(mContext.getContentResolver(),
                "OemAudioSetting.BASS"));
        // 21 is outside 0 to 20, so nothing reaches the HAL and the stored value stays 15. The
        // callback still fires, which is why BASS appears twice in the list below.
        assertFalse(printed(call(() -> mService.setAudioSetting("BASS", "21"))).contains("BASS"));
        assertEquals("15", mService.getAudioSetting("BASS"));
        // The switch value ON is sent as 1.
        assertTrue(printed(call(() -> mService.setAudioSetting("NAVI_PRIORITY_MODE", "ON")))
                .contains("setSoundSetting NAVI_PRIORITY_MODE 1\n"));
        // BEEP_ACTIVE is stored and can be read back, but it is never sent as a sound setting.
        assertFalse(printed(call(() -> mService.setAudioSetting("BEEP_ACTIVE", "OFF")))
                .contains("setSoundSetting"));
        assertEquals("OFF", mService.getAudioSetting("BEEP_ACTIVE"));
        assertTrue(mService.isAudioSettingAvailable("SDVC"));
        mService.unregisterOemAudioSettingChangeCallback(mSettingCallback.asBinder());
        mService.setAudioSetting("MID", "3");
        assertEquals(List.of("setting BASS", "setting BASS", "setting NAVI_PRIORITY_MODE",
                "setting BEEP_ACTIVE"), mHeard);

        // Switching to user 10 loads that user's values, so MID goes to its default of 10 and not
        // to the 3 set for the first user.
        String switched = HeadUnit.run("am broadcast -a android.intent.action.USER_SWITCHED"
                + " --ei android.intent.extra.user_handle 10");
        assertTrue(switched.contains("audiohal: setSoundSetting MID 10\n"));
        assertEquals("10", mService.getAudioSetting("MID"));
    }

    @Test
    public void enforcedOverMasterOverUserValue() throws Exception {
        // The manager is used directly because master values, and values for a user other than the
        // current one, are set through it rather than through the binder API.
        OemAudioSettingManager settings = OemAudioSettingManager.getInstance();
        mService.setAudioSetting("FADER", "12");
        // Setting a master value leaves the value read back at the user's 12.
        settings.setMasterAudioSetting(drarilix.audio.OemAudioSettings.FADER, 14, false);
        assertEquals("12", mService.getAudioSetting("FADER"));
        // Setting the value for user 10, who is not current, sends nothing and leaves the read
        // value at 12.
        assertFalse(printed(call(() -> settings.setAudioSettingUser(10,
                drarilix.audio.OemAudioSettings.FADER, 3, false))).contains("FADER"));
        assertEquals("12", mService.getAudioSetting("FADER"));
        // Enforcer 1 forces FADER to 0 while it is on.
        assertTrue(printed(call(() -> mService.setVolumeEnforcer("test", 1)))
                .contains("setSoundSetting FADER 0\n"));
        // On release the HAL gets 14, the master value, and not the user's 12.
        assertTrue(printed(call(() -> mService.releaseVolumeEnforcer("test", 1)))
                .contains("setSoundSetting FADER 14\n"));
        // The master value is still there after a reboot.
        HeadUnit.reboot();
        assertEquals(14, OemAudioSettingManager.getInstance()
                .getMasterAudioSetting(drarilix.audio.OemAudioSettings.FADER));
    }

    @Test
    public void volumeEnforcersCapTheirGroupsAndGiveThemBack() throws Exception {
        mService.registerVolumeEnforcerStatusChangeCallback(mEnforcerCallback.asBinder());
        String parking = printed(call(() -> mService.setVolumeEnforcer("test", 0)));
        // Enforcer 0 caps group 0 at 5 with flags 0xc0000000 and leaves group 1 alone.
        assertTrue(parking.contains("car: setGroupVolume 0 5 flags 0xc0000000"));
        assertFalse(parking.contains("setGroupVolume 1 "));
        assertArrayEquals(new int[] {0}, mService.getCurrentEnabledVolumeEnforcers());
        String released = printed(call(() -> mService.releaseVolumeEnforcer("test", 0)));
        // The release gives group 0 back its 20.
        assertTrue(released.contains("car: setGroupVolume 0 20 flags 0xc0000000"));

        String rearSleep = printed(call(() -> mService.setVolumeEnforcer("test", 1)));
        // Enforcer 1 sets group 4 to 5 and group 3 to 1 with flags 0x80000000, and sends BALANCE
        // 10.
        assertTrue(rearSleep.contains("car: setGroupVolume 4 5 flags 0x80000000"));
        assertTrue(rearSleep.contains("car: setGroupVolume 3 1 flags 0x80000000"));
        assertTrue(rearSleep.contains("setSoundSetting BALANCE 10"));
        // Type 1 now has two owners, yet the enabled list shows it once.
        mService.setVolumeEnforcer("test2", 1);
        mService.setVolumeEnforcer("test", 3);
        assertArrayEquals(new int[] {1, 3}, mService.getCurrentEnabledVolumeEnforcers());
        // The user changes group 1 while enforcers are on; the later releases must not overwrite
        // it.
        mCarAudio.setGroupVolume(NAVI_GROUP, 2, 0);
        // test2 still holds type 1, so this release ends nothing and sends no status callback.
        mService.releaseVolumeEnforcer("test", 1);
        // Only the last owner's release restores group 4 and sends FADER 10.
        String rearSleepOff = printed(call(() -> mService.releaseVolumeEnforcer("test2", 1)));
        assertTrue(rearSleepOff.contains("car: setGroupVolume 4 20 flags 0x80000000"));
        assertFalse(rearSleepOff.contains("setGroupVolume 0 "));
        assertTrue(rearSleepOff.contains("setSoundSetting FADER 10"));
        // Releasing type 3 sets groups 0 and 2 back to 20 and group 3 to 3, and leaves group 1 at
        // the user's 2.
        String rearTalkOff = printed(call(() -> mService.releaseVolumeEnforcer("test", 3)));
        assertTrue(rearTalkOff.contains("car: setGroupVolume 0 20 flags 0x80000000"));
        assertTrue(rearTalkOff.contains("car: setGroupVolume 2 20 flags 0x80000000"));
        assertTrue(rearTalkOff.contains("car: setGroupVolume 3 3 flags 0x80000000"));
        assertFalse(rearTalkOff.contains("setGroupVolume 1 "));
        // One true and one false for each type, even though type 1 had two owners.
        assertEquals(List.of("enforcer 0 true", "enforcer 0 false", "enforcer 1 true",
                "enforcer 3 true", "enforcer 1 false", "enforcer 3 false"), mHeard);
    }

    @Test
    public void drivingSafetyDucksTheNavigationAndVolumeChangesReachTheHal() throws Exception {
        // Enforcer 2 ducks the navigation bus with mode 1 and sends its volume, 20, again.
        String driving = printed(call(() -> mService.setVolumeEnforcer("test", 2)));
        assertTrue(driving.contains("audiohal: setDuckingMode BUS01_NAVI 1\n"));
        assertTrue(driving.contains("audiohal: setVolume BUS01_NAVI 20\n"));
        // With flags 0 a group volume change is sent as setVolume; with 0x40000000 it is sent as
        // setVolumeFade with 500.
        assertTrue(printed(call(() -> mCarAudio.setGroupVolume(NAVI_GROUP, 25, 0)))
                .contains("audiohal: setVolume BUS01_NAVI 25\n"));
        assertTrue(printed(call(() -> mCarAudio.setGroupVolume(NAVI_GROUP, 30, 0x40000000)))
                .contains("audiohal: setVolumeFade BUS01_NAVI 30 500\n"));
        String released = printed(call(() -> mService.releaseVolumeEnforcer("test", 2)));
        // On release the bus is started at its current volume of 30 before it is stopped.
        assertTrue(released.indexOf("audiohal: start BUS01_NAVI 30 0\n")
                < released.indexOf("audiohal: stop BUS01_NAVI\n"));
        // Muting the media group reaches the HAL on the media bus.
        assertTrue(printed(call(() -> mCarAudio.setVolumeGroupMute(0, MEDIA_GROUP, true, 0)))
                .contains("audiohal: setMute BUS00_MEDIA true\n"));
    }

    @Test
    public void tuningVersionsComeFromTheHal() throws Exception {
        // The map comes from the HAL; two of its four entries are checked.
        Map<String, String> versions = mService.getTuningVersionMap().getMap();
        assertEquals("SW.AUDIO.012.261201", versions.get("AUDIO_TUNE"));
        assertEquals("SW.HF.007.261115", versions.get("HF_TUNE"));
        assertEquals(4, versions.size());
    }

    @Test
    public void adasPropertiesDecideWhetherDrivingSafetyControlIsAvailable() throws Exception {
        int[] ids = {557842549, 557842567, 557842568, 557842547, 557843726, 557842487, 557842485};
        int[] supported = {1, 0, 0, 0, 0, 2, 0};
        for (int i = 0; i < ids.length; i++) {
            // Each id is set to the value at the same index in supported.
            HeadUnit.run("car prop " + ids[i] + " " + supported[i]);
        }
        assertTrue(mService.isAudioSettingAvailable("DRIVING_SAFETY_CONTROL"));
        // Setting the sixth id to 0 makes the setting unavailable and writes 0 to the global
        // support flag.
        HeadUnit.run("car prop 557842487 0");
        assertFalse(mService.isAudioSettingAvailable("DRIVING_SAFETY_CONTROL"));
        assertEquals(0, Settings.Global.getInt(mContext.getContentResolver(),
                "DRIVING_SAFETY_CONTROL/SUPPORT"));
        HeadUnit.run("car prop 557842487 1");
        // With the sixth id back at 1, setting the first id to 0 still leaves it unavailable.
        // Setting the fifth id to 2 then makes it available again.
        HeadUnit.run("car prop 557842549 0");
        assertFalse(mService.isAudioSettingAvailable("DRIVING_SAFETY_CONTROL"));
        HeadUnit.run("car prop 557843726 2");
        assertTrue(mService.isAudioSettingAvailable("DRIVING_SAFETY_CONTROL"));
    }

    @Test
    public void carPowerStatesReachTheHal() throws Exception {
        // Pre-shutdown prepare sends power state 11 and fades the media bus to mute over 800.
        String preShutdown = HeadUnit.run("car power PRE_SHUTDOWN_PREPARE");
        assertTrue(preShutdown.contains("audiohal: setPowerState 11\n"));
        assertTrue(preShutdown.contains("audiohal: setMuteFade BUS00_MEDIA true 800"));
        // Power ON unmutes media, and suspend enter sends state 2.
        assertTrue(HeadUnit.run("car power ON").contains("audiohal: setMute BUS00_MEDIA false"));
        assertTrue(HeadUnit.run("car power SUSPEND_ENTER").contains("setPowerState 2\n"));
    }

    @Test
    public void muteKeyTogglesTheMediaGroup() throws Exception {
        // MUTE mutes the media group and the car manager reports it muted; KEYCODE_MUTE then
        // unmutes it.
        assertTrue(HeadUnit.run("key MUTE").contains("audiohal: setMute BUS00_MEDIA true"));
        assertTrue(mCarAudio.isVolumeGroupMuted(0, MEDIA_GROUP));
        assertTrue(HeadUnit.run("key KEYCODE_MUTE").contains("audiohal: setMute BUS00_MEDIA false"));
        // Power ON sends an unmute for media even when media is not muted.
        assertTrue(HeadUnit.run("car power ON").contains("audiohal: setMute BUS00_MEDIA false"));
        // Volume keys do not touch mute.
        assertFalse(HeadUnit.run("key VOLUME_UP").contains("setMute"));
    }

    @Test
    public void keysAndPatchesWaitForTheCarService() throws Exception {
        // Reboots without the car service, after which the mute key and a patch produce no HAL
        // output.
        HeadUnit.bootWithout("car_service");
        assertFalse(HeadUnit.run("key MUTE").contains("setMute"));
        assertFalse(HeadUnit.run("patch BUS100_TUNER BUS00_MEDIA").contains("audiohal: start"));
    }

    @Test
    public void debugPropertyRampsAndFadesTheMediaBus() throws Exception {
        // The property value is a command: ramp,30 fades media to 30 over 500, and mutefade,0,300
        // sends an unmute fade over 300.
        HeadUnit.run("setprop sys.oemaudio.stop ramp,30");
        assertTrue(HeadUnit.run("wait 1000").contains("audiohal: setVolumeFade BUS00_MEDIA 30 500"));
        HeadUnit.run("setprop sys.oemaudio.stop mutefade,0,300");
        assertTrue(HeadUnit.run("wait 1000").contains("audiohal: setMuteFade BUS00_MEDIA false 300"));
        HeadUnit.run("setprop sys.oemaudio.stop test1");
        HeadUnit.run("wait 1000");
        // After test1 the property has been reset to "0".
        assertEquals("0", android.os.SystemProperties.get("sys.oemaudio.stop"));
    }
}
