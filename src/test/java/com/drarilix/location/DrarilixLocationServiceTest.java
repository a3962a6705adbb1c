/*
 * Drives the location service registered in ServiceManager as "mobislocationservice" through its
 * AIDL interface, with HeadUnit booting the system, feeding GNSS events as command lines and
 * printing what reaches the GNSS HAL. Events flow inward: a "gnss" line becomes a HAL callback,
 * which the service converts and passes to each listener given to setLocationListener, here
 * recorded in order in mHeard. Settings flow outward and are checked as "gnss:" lines in
 * HeadUnit.output(). One test boots without the IGnss HAL to check each call's fallback result,
 * and the last checks the HAL and AIDL conversions directly without booting.
 */
package com.drarilix.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import common.android.location.HalCommonGnssLocation;
import common.android.location.HalCommonGnssMapMatchingInfo;
import common.android.location.HalCommonGnssSvStatusExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import drarilix.location.CommonGnssLocation;
import drarilix.location.CommonGnssMapMatchingInfo;
import drarilix.location.CommonGnssSvStatusExt;
import drarilix.location.IDrarilixLocationListener;
import drarilix.location.IDrarilixLocationManager;
import host.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class DrarilixLocationServiceTest {
    /**
     * Entries are appended in arrival order; onRawDataReceived adds two, the bytes and then the
     * length, so raw data takes two slots in the count.
     */
    private final List<Object> mHeard = new ArrayList<>();
    private final IDrarilixLocationListener mListener = new IDrarilixLocationListener.Stub() {
        @Override
        public void onGnssLocationChanged(CommonGnssLocation location) {
            mHeard.add(location);
        }

        @Override
        public void onFixAccuracyErrorReceived(float ehpe) {
            mHeard.add(ehpe);
        }

        @Override
        public void onRawDataReceived(byte[] data, int len) {
            mHeard.add(data);
            mHeard.add(len);
        }

        @Override
        public void onSvStatusExtChanged(List<CommonGnssSvStatusExt> svStatusExt) {
            mHeard.add(svStatusExt);
        }
    };

    /**
     * Looks the binder up on every call, so each test talks to whatever service its own HeadUnit
     * boot registered.
     */
    private static IDrarilixLocationManager service() {
        return IDrarilixLocationManager.Stub.asInterface(
                ServiceManager.getService("mobislocationservice"));
    }

    @Test
    public void halEventsReachRegisteredListenersConverted() throws Exception {
        HeadUnit.boot();
        // This listener throws DeadObjectException on location and returns a fresh Binder, so
        // delivery must carry on to mListener registered after it despite the failing one.
        service().setLocationListener(new IDrarilixLocationListener.Default() {
            @Override
            public void onGnssLocationChanged(CommonGnssLocation location) throws RemoteException {
                throw new DeadObjectException();
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        service().setLocationListener(mListener);
        HeadUnit.run("gnss location 37.5 127.25");
        HeadUnit.run("gnss accuracy 2.5");
        HeadUnit.run("gnss raw a1b2");
        // A raw line without bytes adds nothing, so the five entries are the location, the
        // accuracy, the raw bytes, the raw length 2 and the satellite list.
        HeadUnit.run("gnss raw");
        // The second satellite in the converted list must carry svid 12 and be marked used in fix,
        // as asserted below.
        HeadUnit.run("gnss sv 5 12");
        assertEquals(5, mHeard.size());
        CommonGnssLocation location = (CommonGnssLocation) mHeard.get(0);
        assertEquals(37.5, location.getLatitude(), 0);
        assertEquals(127.25, location.getLongitude(), 0);
        assertEquals(2.5f, mHeard.get(1));
        assertArrayEquals(new byte[] {(byte) 0xa1, (byte) 0xb2}, (byte[]) mHeard.get(2));
        assertEquals(2, mHeard.get(3));
        List<?> svs = (List<?>) mHeard.get(4);
        assertEquals(12, ((CommonGnssSvStatusExt) svs.get(1)).getSvid());
        assertTrue(((CommonGnssSvStatusExt) svs.get(1)).isUsedInFix());

        // After removal, one more accuracy event must leave mHeard at five entries.
        service().removeLocationListener(mListener);
        HeadUnit.run("gnss accuracy 1.0");
        assertEquals(5, mHeard.size());
    }

    @Test
    public void settingsReachTheHal() throws Exception {
        HeadUnit.boot();
        service().setAccelMountAngle(1.5f, -2f, 90f, 0.25f);
        service().setGyroMountAngle(0.5f, 0f, -1f);
        service().activeDefaultLeverArm(true);
        service().setLeverArm(2, 0.1f, 0.2f, 0.3f);
        service().setMapMatchingInfo(new CommonGnssMapMatchingInfo(37.5, 127.25, 45f, true));
        service().resetGnss(3);
        service().startHippoLogging();
        service().stopHippoLogging();
        // Each setter is checked by the line the HAL side prints; floats use Java's float
        // formatting, so -2f shows as -2.0 and 0f as 0.0.
        String hal = HeadUnit.output();
        assertTrue(hal.contains("gnss: setAccelMountAngle 1.5 -2.0 90.0 0.25"));
        assertTrue(hal.contains("gnss: setGyroMountAngle 0.5 0.0 -1.0"));
        assertTrue(hal.contains("gnss: activeDefaultLeverArm true"));
        assertTrue(hal.contains("gnss: setLeverArm 2 0.1 0.2 0.3"));
        // The map-matching info reaches the HAL through setMMFB, with heading and matched flag
        // after the coordinates.
        assertTrue(hal.contains("gnss: setMMFB 37.5 127.25 heading 45.0 matched true"));
        assertTrue(hal.contains("gnss: resetGnss 3"));
        // Start and stop logging must appear on consecutive lines, which checks their order as
        // well as their presence.
        assertTrue(hal.contains("gnss: startHippoLogging\ngnss: stopHippoLogging"));
    }

    @Test
    public void replayLoggingAndRawDataGiveTheHalsAnswers() throws Exception {
        HeadUnit.boot();
        IDrarilixLocationManager service = service();
        assertTrue(service.startReplay("/data/gnss.log", 2));
        // A second startReplay while one is running returns false, and so does a second stopReplay
        // after stopping.
        assertFalse(service.startReplay("/data/gnss.log", 2));
        assertTrue(service.pauseReplay());
        assertTrue(service.stopReplay());
        assertFalse(service.stopReplay());
        assertTrue(service.startDltLogging());
        assertTrue(service.stopDltLogging());
        // setRawData returns the HAL's count, 3 for three bytes, and the bytes appear in the
        // output as hex 010203.
        assertEquals(3, service.setRawData(new byte[] {1, 2, 3}));
        assertEquals(0, service.stopGpsListening());
        assertTrue(HeadUnit.output().contains("gnss: setRawData 010203 -> 3"));
    }

    @Test
    public void withoutTheHalEachCallGivesItsDefault() throws Exception {
        // Without the default IGnss HAL, setters must not throw, boolean calls give false, int
        // calls give -1, and no "gnss:" line is printed.
        HeadUnit.bootWithout("android.hardware.gnss.IGnss/default");
        IDrarilixLocationManager service = service();
        service.setLeverArm(1, 0f, 0f, 0f);
        service.setMapMatchingInfo(new CommonGnssMapMatchingInfo(1, 2, 3, false));
        assertFalse(service.startReplay("/data/gnss.log", 1));
        assertFalse(service.pauseReplay());
        assertFalse(service.startDltLogging());
        assertEquals(-1, service.setRawData(new byte[] {1}));
        assertEquals(-1, service.stopGpsListening());
        assertFalse(HeadUnit.output().contains("gnss:"));
    }

    @Test
    public void testAutomationReceiverRegistersOnUserdebug() throws Exception {
        HeadUnit.boot();
        // Passes only if the service logged this exact message under its tag during boot.
        assertTrue(ShadowLog.getLogsForTag("DrarilixLocationService").stream()
                .anyMatch(log -> log.msg.equals("mTestAutomationManager.registerCmdListenered")));
    }

    @Test
    public void conversionsCarryEveryField() {
        // Each field gets a distinct value, so toString shows that every one landed in the right
        // place.
        HalCommonGnssLocation hal = new HalCommonGnssLocation();
        hal.latitude = 1;
        hal.longitude = 2;
        hal.altitude = 3;
        hal.speed = 4;
        hal.bearing = 5;
        hal.accuracy = 6;
        hal.time = 7;
        CommonGnssLocation location = new CommonGnssLocation(hal);
        assertEquals("CommonGnssLocation{mLatitude=1.0, mLongitude=2.0, mAltitude=3.0, "
                + "mSpeed=4.0, mBearing=5.0, mAccuracy=6.0, mTime=7}", location.toString());
        // No used-in-fix value is set on halSv, and the converted string is expected to show
        // false.
        HalCommonGnssSvStatusExt halSv = new HalCommonGnssSvStatusExt();
        halSv.svid = 9;
        halSv.cn0DbHz = 40;
        halSv.elevation = 30;
        halSv.azimuth = 180;
        assertEquals("CommonGnssSvStatusExt{mSvid=9, mCn0DbHz=40.0, mElevation=30.0, "
                + "mAzimuth=180.0, mUsedInFix=false}", new CommonGnssSvStatusExt(halSv).toString());
        // Goes the other way, from the AIDL map-matching info to the HAL struct, checking all four
        // fields.
        HalCommonGnssMapMatchingInfo mm = new CommonGnssMapMatchingInfo(1.5, 2.5, 90, true)
                .convertToHalCommonGnssMapMatchingInfo();
        assertEquals(1.5, mm.latitude, 0);
        assertEquals(2.5, mm.longitude, 0);
        assertEquals(90f, mm.heading, 0);
        assertTrue(mm.matched);
    }
}
