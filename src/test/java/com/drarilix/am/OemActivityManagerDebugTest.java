/*
 * Checks that, with the core service debug property on, the activity service logs its task stack
 * on a timer. After one resumed activity and eight seconds, exactly two "Task id" lines are
 * expected.
 */
package com.drarilix.am;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import host.HeadUnit;

// The debug flag is read when the class loads: a sandbox of its own loads it afresh.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drarilix.am")
public class OemActivityManagerDebugTest {

    @Test
    public void debugPollingLogsTheTaskStackEveryFourSeconds() throws Exception {
        // Set before boot so the service sees the flag when it starts.
        SystemProperties.set("persist.sys.debug.coreservice", "1");
        HeadUnit.boot();
        HeadUnit.run("activity resume com.example.nav com.example.nav.MapActivity 1920");
        HeadUnit.run("wait 8000");
        List<String> polls = ShadowLog.getLogsForTag("OemActivityManagerService").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("Task id"))
                .collect(Collectors.toList());
        // Two polls in 8000 ms fit a four-second period. The bounds field in the first line shows
        // the 1920 width given on resume.
        assertEquals(2, polls.size());
        assertEquals("Task id: 1, Top Activity: com.example.nav.MapActivity, Base Activity: "
                + "com.example.nav.MapActivity bounds: 1920", polls.get(0));
    }
}
