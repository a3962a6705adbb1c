/*
 * Checks the OEM time service on a simulated head unit. It covers the clock values pushed to
 * vehicle properties, real time from the first GPS fix, time zone selection by ID or offset, time
 * sync packets exchanged through the test automation service, and shell help. The service is
 * reached both as a binder interface looked up in ServiceManager and through shell commands run by
 * HeadUnit.run, whose returned log text is searched for effects. Some tests change the process
 * default time zone, so tearDown restores the zone captured when the test object was created.
 */
package com.drarilix.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.car.Car;
import android.car.hardware.property.CarPropertyManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.ServiceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

import drarilix.time.IOemTimeManager;
import host.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class OemTimeServiceTest {
    private static final String CMD = "cmd oemtimeservice ";
    /**
     * Vehicle property IDs read back through CarPropertyManager; the constant names say which
     * displayed value each one holds.
     */
    private static final int TIMEFORMAT = 557847386;
    private static final int YEAR1 = 557847384;
    private static final int YEAR2 = 557847385;
    private static final int AMPM = 557847379;
    private static final int HOUR = 557847380;

    /**
     * Captured at construction, before any test changes the default zone, so tearDown can put it
     * back for later tests.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private Context mContext;
    private IOemTimeManager mService;

    @Before
    public void setUp() throws Exception {
        mContext = HeadUnit.boot();
        // asInterface wraps the binder registered as "oemtimeservice" so the tests can call the
        // service directly.
        mService = IOemTimeManager.Stub.asInterface(ServiceManager.getService("oemtimeservice"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void vehicleClockSendsEachValueOnlyWhenItChanges() throws Exception {
        // The 24-hour setting is expected to give time format 2; the 12-hour setting later gives
        // 1.
        Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "24");
        String first = HeadUnit.run("wait 950");
        Calendar now = Calendar.getInstance();
        CarPropertyManager properties = (CarPropertyManager) Car.createCar(mContext)
                .getCarManager(Car.PROPERTY_SERVICE);
        assertEquals(2, properties.getIntProperty(TIMEFORMAT, 0));
        // The year is split into two values: for 2026, YEAR1 is 2026 / 100 - 19 = 1 and YEAR2 is
        // 26.
        assertEquals(now.get(Calendar.YEAR) / 100 - 19, properties.getIntProperty(YEAR1, 0));
        assertEquals(now.get(Calendar.YEAR) % 100, properties.getIntProperty(YEAR2, 0));
        // Calendar.AM_PM is 0 or 1, so AMPM is expected to be 1 for AM and 2 for PM; HOUR uses
        // Calendar.HOUR, which runs 0 to 11.
        assertEquals(now.get(Calendar.AM_PM) + 1, properties.getIntProperty(AMPM, 0));
        assertEquals(now.get(Calendar.HOUR), properties.getIntProperty(HOUR, 0));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of property sets, nine, in the first round.
        assertEquals(9, first.split("car: set VENDOR_PBV_HU_", -1).length - 1);

        String next = HeadUnit.run("wait 950");
        // The second round must not resend values that did not change, such as the year and the
        // format.
        assertFalse(next.contains("VENDOR_PBV_HU_DISPLAYYEAR1"));
        assertFalse(next.contains("VENDOR_PBV_HU_TIMEFORMAT"));
        Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "12");
        // Switching to 12-hour changes only the format, so the next round sends it again with
        // value 1 on area 0.
        assertTrue(HeadUnit.run("wait 950").contains("car: set VENDOR_PBV_HU_TIMEFORMAT area 0 = 1"));
    }

    @Test
    public void realTimeArrivesWithTheFirstGpsFix() throws Exception {
        HeadUnit.run("wait 950");
        // Before any fix the service reports no real time, and getRealTime returns -1.
        assertTrue(HeadUnit.run(CMD + "is-realtime-arrived").contains("is-realtime-arrived : false"));
        assertEquals(-1, mService.getRealTime());
        LocationManager location = mContext.getSystemService(LocationManager.class);
        // Toggling the GPS provider and idling is not enough; real time must stay unset until an
        // actual fix arrives.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HeadUnit.idle();
        assertEquals(-1, mService.getRealTime());
        long before = System.currentTimeMillis();
        // After the injected fix, real time must be set and no earlier than the timestamp taken
        // just before it.
        HeadUnit.run("gps 37.5 127.0");
        assertTrue(mService.isRealTimeArrived());
        assertTrue(mService.getRealTime() >= before);
        assertTrue(HeadUnit.run(CMD + "get-realtime").contains("exit 0"));
    }

    @Test
    public void timeZoneByIdAndByOffset() throws Exception {
        assertTrue(HeadUnit.run(CMD + "set-tz-tzid Asia/Seoul").contains("set-tz-tzid : Asia/Seoul"));
        assertEquals("Asia/Seoul", TimeZone.getDefault().getID());
        // An unknown ID returns "Etc/Unknown" and leaves the previous default zone in place.
        assertEquals("Etc/Unknown", mService.setTimeZoneWithTZID("Mars/Olympus_Mons"));
        assertEquals("Asia/Seoul", TimeZone.getDefault().getID());
        // 540 minutes is +9 hours; the service picks a zone with that raw offset, expected to be
        // Asia/Chita, and makes it the default, so the raw offset is 9 * 3600000 ms.
        assertEquals("Asia/Chita", mService.setTimeZoneWithOffsetMin(540));
        assertEquals(9 * 3600000, TimeZone.getDefault().getRawOffset());
        // -18000000 ms is -5 hours and is expected to match an America/ zone; an offset of 7
        // minutes matches none and returns Etc/Unknown.
        assertTrue(HeadUnit.run(CMD + "set-tz-offset-milli -18000000").contains(": America/"));
        assertEquals("Etc/Unknown", mService.setTimeZoneWithOffsetMin(7));
    }

    @Test
    public void timeSyncWithTheTester() throws Exception {
        // Time sync runs over the test automation channel, so that channel must be enabled and
        // given 2000 ms to start listening before packets are injected.
        HeadUnit.run("cmd mobistestautomationservice set-testautomation-enable true");
        HeadUnit.run("wait 2000");
        Calendar now = Calendar.getInstance();
        // The e631 query is answered with e631, then 21, then the century, the year within the
        // century, the month and the day as two hex digits each; Calendar.MONTH counts from 0,
        // hence the +1.
        String answer = HeadUnit.run("ta e631");
        assertTrue(answer.contains(String.format("sendPacket e63121%02x%02x%02x%02x",
                now.get(Calendar.YEAR) / 100, now.get(Calendar.YEAR) % 100,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE))));

        // The set-time packet is acknowledged with e6322100 and forwarded as a manual time
        // suggestion for 2026-12-25 10:30 in the system zone; a time-changed broadcast is expected
        // to be the first broadcast sent.
        String set = HeadUnit.run("ta e63200141a0c190a1e00");
        assertTrue(set.contains("sendPacket e6322100"));
        assertTrue(set.contains("time_detector: suggestManualTime "
                + LocalDateTime.of(2026, 12, 25, 10, 30).atZone(ZoneId.systemDefault()).toInstant()));
        Intent changed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_TIME_CHANGED, changed.getAction());

        // The e633 packets switch automatic time: the one ending in 01 is expected to clear
        // AUTO_TIME and the one ending in 02 to set it, while the one ending in 05 is answered
        // with e6332000 instead of e6332100.
        assertTrue(HeadUnit.run("ta e6330000000000000001").contains("sendPacket e6332100"));
        assertEquals(0, Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AUTO_TIME));
        HeadUnit.run("ta e6330000000000000002");
        assertEquals(1, Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AUTO_TIME));
        assertTrue(HeadUnit.run("ta e6330000000000000005").contains("sendPacket e6332000"));
    }

    @Test
    public void helpAndUnknownCommands() throws Exception {
        assertTrue(HeadUnit.run(CMD + "help").contains("exit 0"));
        // An unknown subcommand prints the command list and exits with 1.
        String unknown = HeadUnit.run(CMD + "set-clock");
        assertTrue(unknown.contains("OemTimeService (OemTimeService) commands:"));
        assertTrue(unknown.contains("exit 1"));
    }
}
