/*
 * Drives activity lifecycle events through the head unit's command runner and checks what the
 * activity manager service reports. One test registers a listener that records each callback as a
 * string. It checks that all six events arrive in order and stop after unregistering. The other
 * test checks that the top activity and its width follow only the last resume.
 */
package com.drarilix.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.ServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import drarilix.am.IOemActivityListener;
import drarilix.am.IOemActivityManager;
import host.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class OemActivityManagerServiceTest {
    /**
     * Begins with a space so it can be appended straight after the event word, giving the package
     * and then the class.
     */
    private static final String NAV = " com.example.nav com.example.nav.MapActivity";

    private IOemActivityManager mService;
    private final List<String> mHeard = new ArrayList<>();
    private final IOemActivityListener mListener = new IOemActivityListener.Stub() {
        @Override
        public void onActivityCreate(String className, String packageName, int width) {
            // Records the package before the class, unlike the other callbacks, so the expected
            // create line reads package then class.
            mHeard.add("create " + packageName + " " + className + " " + width);
        }

        @Override
        public void onActivityStart(String className, String packageName) {
            mHeard.add("start " + className);
        }

        @Override
        public void onActivityResume(String className, String packageName, int width) {
            mHeard.add("resume " + className + " " + width);
        }

        @Override
        public void onActivityPause(String className, String packageName) {
            mHeard.add("pause " + className);
        }

        @Override
        public void onActivityStop(String className, String packageName) {
            mHeard.add("stop " + className);
        }

        @Override
        public void onActivityDestroy(String className, String packageName, int width) {
            mHeard.add("destroy " + className + " " + width);
        }
    };

    @Before
    public void setUp() throws Exception {
        HeadUnit.boot();
        mService = IOemActivityManager.Stub.asInterface(ServiceManager.getService("oemactivity"));
    }

    @Test
    public void activityEventsReachRegisteredListeners() throws Exception {
        mService.registerOemActivityListener(mListener);
        for (String event : new String[] {"create", "start", "resume", "pause", "stop", "destroy"}) {
            HeadUnit.run("activity " + event + NAV + " 1280");
        }
        assertEquals(List.of("create com.example.nav com.example.nav.MapActivity 1280",
                "start com.example.nav.MapActivity", "resume com.example.nav.MapActivity 1280",
                "pause com.example.nav.MapActivity", "stop com.example.nav.MapActivity",
                "destroy com.example.nav.MapActivity 1280"), mHeard);
        // After unregistering, another create must add nothing, leaving the six entries from the
        // loop.
        mService.unregisterOemActivityListener(mListener);
        HeadUnit.run("activity create" + NAV + " 1280");
        assertEquals(6, mHeard.size());
    }

    @Test
    public void topActivityIsTheLastResumedOneEvenAfterPauseAndDestroy() throws Exception {
        assertTrue(mService.test());
        // Before any resume the service reports no top activity and a width of 0.
        assertEquals(null, mService.getTopActivity());
        assertEquals(0, mService.getTopActivityWidth());
        HeadUnit.run("activity resume" + NAV + " 1920");
        // Pause and destroy lines carry no width. Neither clears the stored top activity, as the
        // next two asserts show.
        HeadUnit.run("activity pause" + NAV);
        HeadUnit.run("activity destroy" + NAV);
        assertEquals("com.example.nav.MapActivity", mService.getTopActivity());
        assertEquals(1920, mService.getTopActivityWidth());
        // A resume of another activity replaces both the name and the width.
        HeadUnit.run("activity resume com.example.radio com.example.radio.RadioActivity 960");
        assertEquals("com.example.radio.RadioActivity", mService.getTopActivity());
        assertEquals(960, mService.getTopActivityWidth());
    }
}
