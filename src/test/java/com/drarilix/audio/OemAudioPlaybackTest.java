/*
 * Plays, stops and patches audio through the head unit's command runner and checks, per bus, the
 * lines the audio HAL receives. Each test boots a head unit and gets the OEM audio service binder
 * and the car audio manager. After each test, every volume enforcer under owner "test" is
 * released. The asserts show how clients share a bus: the first start opens it, later clients
 * update ducking, channel and volume in place, and the bus stops only when the last client leaves.
 */
package com.drarilix.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.car.Car;
import android.car.media.CarAudioManager;
import android.os.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import drarilix.audio.IOemAudioService;
import host.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class OemAudioPlaybackTest {
    private IOemAudioService mService;
    private CarAudioManager mCarAudio;

    @Before
    public void setUp() throws Exception {
        // Boot returns the context that the car connection is made from, so boot has to run before
        // the car manager is fetched.
        mCarAudio = (CarAudioManager) Car.createCar(HeadUnit.boot()).getCarManager(Car.AUDIO_SERVICE);
        mService = IOemAudioService.Stub.asInterface(ServiceManager.getService("oemaudio"));
    }

    @After
    public void releaseEnforcers() throws Exception {
        // Types 0 to 3 are released whether or not the test set them, so no enforcer carries its
        // ducking or channel into the next test.
        for (int type = 0; type < 4; type++) {
            mService.releaseVolumeEnforcer("test", type);
        }
        HeadUnit.idle();
    }

    private static String run(String line) throws Exception {
        return HeadUnit.run(line);
    }

    @Test
    public void playersStartTheirBusAndTheLastOneStopsIt() throws Exception {
        // With no extra arguments a player starts with ducking mode 0, the bus at 20 and channel
        // 0.
        String first = run("play MEDIA");
        assertTrue(first.contains("audiohal: setDuckingMode BUS00_MEDIA 0\n"));
        assertTrue(first.contains("audiohal: start BUS00_MEDIA 20 0\n"));
        // The extra arguments arrive as ducking mode 2 and speaker channel 3. The bus is already
        // running, so it is updated, not started again.
        String second = run("play MEDIA 2 3");
        assertTrue(second.contains("audiohal: setDuckingMode BUS00_MEDIA 2\n"));
        assertTrue(second.contains("audiohal: setSpeakerChannel BUS00_MEDIA 3\n"));
        assertTrue(second.contains("audiohal: setVolume BUS00_MEDIA 20\n"));
        assertFalse(second.contains("start BUS00_MEDIA"));
        // Stopping one of two players restarts the bus with the first player's values, 20 and
        // channel 0, instead of stopping it.
        String headAgain = run("stop MEDIA");
        assertTrue(headAgain.contains("audiohal: start BUS00_MEDIA 20 0\n"));
        assertFalse(headAgain.contains("stop BUS00_MEDIA"));
        assertTrue(run("stop MEDIA").contains("audiohal: stop BUS00_MEDIA\n"));
    }

    @Test
    public void soundEffectsPlayAsBeepsWhileBeepIsOn() throws Exception {
        // With beep on, a sound effect goes to playBeep. A last argument of 5 gives 1 as its
        // second value and 0 gives 0.
        assertTrue(run("play ASSISTANCE_SONIFICATION 0 0 5").contains("audiohal: playBeep 3 1\n"));
        run("stop ASSISTANCE_SONIFICATION");
        assertTrue(run("play ASSISTANCE_SONIFICATION 0 0 0").contains("audiohal: playBeep 3 0\n"));
        run("stop ASSISTANCE_SONIFICATION");
        mService.setAudioSetting("BEEP_ACTIVE", "OFF");
        // With BEEP_ACTIVE off, the same effect plays as an ordinary stream on BUS03_SYSTEM.
        String off = run("play ASSISTANCE_SONIFICATION 0 0 5");
        assertFalse(off.contains("playBeep"));
        assertTrue(off.contains("audiohal: start BUS03_SYSTEM 3 0\n"));
    }

    @Test
    public void patchesStartTheirInputBusAndConnectOnTheSinkBus() throws Exception {
        // A patch starts both the tuner input bus and the media sink bus, each at 20.
        String patched = run("patch BUS100_TUNER BUS00_MEDIA");
        assertTrue(patched.contains("audiohal: start BUS100_TUNER 20 0\n"));
        assertTrue(patched.contains("audiohal: start BUS00_MEDIA 20 0\n"));
        String dump = run("dumpsys oemaudio");
        assertTrue(dump.contains("StreamType: STREAM_PATCH_FOR_ROUTING"));
        assertTrue(dump.contains("StreamType: STREAM_PATCH)"));
        // Unpatching stops both buses, and patching again starts the sink bus anew.
        String unpatched = run("unpatch BUS100_TUNER");
        assertTrue(unpatched.contains("audiohal: stop BUS00_MEDIA\n"));
        assertTrue(unpatched.contains("audiohal: stop BUS100_TUNER\n"));
        assertTrue(run("patch BUS100_TUNER BUS00_MEDIA").contains("start BUS00_MEDIA 20 0\n"));
    }

    @Test
    public void staleClientsAreDroppedWhenTheAudioServerDies() throws Exception {
        run("play MEDIA");
        run("play ASSISTANCE_NAVIGATION_GUIDANCE");
        // The clients are dropped only after the wait, not as part of the death notice itself.
        run("audioserver died");
        String dropped = run("wait 1000");
        assertTrue(dropped.contains("audiohal: stop BUS00_MEDIA\n"));
        assertTrue(dropped.contains("audiohal: stop BUS01_NAVI\n"));
        // The media stream still lists its bus but has no clients left.
        assertTrue(run("dumpsys oemaudio").contains("[MEDIA] UpstreamBusAddresses: [BUS00_MEDIA]\n"
                + "Total Clients: 0"));
    }

    @Test
    public void theSelectedGroupGivesTheVolumeAndItsLatestClientStartsAgain() throws Exception {
        // Group 1 is set to 25 and group 2 to 15, so the volume on each HAL line shows which group
        // a bus follows.
        mCarAudio.setGroupVolume(1, 25, 0);
        mCarAudio.setGroupVolume(2, 15, 0);
        assertTrue(run("play ASSISTANT").contains("audiohal: start BUS02_ASSISTANT 15 0\n"));
        assertTrue(run("play ASSISTANCE_NAVIGATION_GUIDANCE")
                .contains("audiohal: start BUS01_NAVI 25 0\n"));
        // While navigation plays, the assistant bus takes group 1's volume, 25. Once navigation
        // stops it goes back to 15.
        assertTrue(run("play ASSISTANT").contains("audiohal: setVolume BUS02_ASSISTANT 25\n"));
        String navigationStops = run("stop ASSISTANCE_NAVIGATION_GUIDANCE");
        assertTrue(navigationStops.contains("audiohal: stop BUS01_NAVI\n"));
        assertTrue(navigationStops.contains("audiohal: setVolume BUS02_ASSISTANT 15\n"));
    }

    @Test
    public void anEnforcersDuckingAndChannelWinOverThePlayers() throws Exception {
        String own = run("play ASSISTANCE_NAVIGATION_GUIDANCE 1 4");
        assertTrue(own.contains("audiohal: setDuckingMode BUS01_NAVI 1\n"));
        assertTrue(own.contains("audiohal: start BUS01_NAVI 20 4\n"));
        run("stop ASSISTANCE_NAVIGATION_GUIDANCE");
        // Enforcers 2 and 1 are both set before the player starts.
        mService.setVolumeEnforcer("test", 2);
        mService.setVolumeEnforcer("test", 1);
        String enforced = run("play ASSISTANCE_NAVIGATION_GUIDANCE 1 4");
        // The player asked for ducking 1 and channel 4, but the HAL gets ducking 2 and channel 3
        // from the enforcers.
        assertTrue(enforced.contains("audiohal: setDuckingMode BUS01_NAVI 2\n"));
        assertTrue(enforced.contains("audiohal: setSpeakerChannel BUS01_NAVI 3\n"));
        // Under the same enforcers the assistant starts at volume 5 on channel 3.
        assertTrue(run("play ASSISTANT").contains("audiohal: start BUS02_ASSISTANT 5 3\n"));
    }
}
