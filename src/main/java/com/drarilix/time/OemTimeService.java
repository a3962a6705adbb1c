/*
 * Runs a system service that, on a repeating tick, reads the local clock and writes the date and
 * time fields to vehicle properties through CarPropertyManager. Only fields whose value changed
 * since the last successful write are written. Each tick also asks GnssTimeHackTrigger to start
 * GPS listening, and the binder published as "oemtimeservice" reports the last GPS fix time. The
 * same binder sets the system time zone, by ICU zone ID or by raw UTC offset, through
 * AlarmManager, and it routes shell commands to OemTimeShellCommand.
 */
package com.drarilix.time;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.car.Car;
import android.car.hardware.property.CarPropertyManager;
import android.content.Context;
import android.icu.util.TimeZone;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import android.text.format.DateFormat;
import android.util.Log;

import com.drarilix.server.DrarilixSystemService;

import java.io.FileDescriptor;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

import drarilix.time.IOemTimeManager;

public class OemTimeService extends DrarilixSystemService {
    public static final String TAG = "OemTimeService";
    private static int VENDOR_PBV_HU_TIMEFORMAT = 557847386;
    private static int VENDOR_PBV_HU_DISPLAYYEAR1 = 557847384;
    private static int VENDOR_PBV_HU_DISPLAYYEAR2 = 557847385;
    private static int VENDOR_PBV_HU_DISPLAYMONTH = 557847382;
    private static int VENDOR_PBV_HU_DISPLAYDAY = 557847157;
    private static int VENDOR_PBV_HU_DISPLAYAMPMINFO = 557847379;
    private static int VENDOR_PBV_HU_DISPLAYHOUR = 557847380;
    private static int VENDOR_PBV_HU_DISPLAYMINUTE = 557847381;
    private static int VENDOR_PBV_HU_DISPLAYSECOND = 557847383;
    /**
     * Delay in milliseconds between ticks. Because it is under one second, every one-second window
     * contains a tick when the handler runs on time.
     */
    private static int TICK_PERIOD = 950;
    private final Context mContext;
    private Handler mHandler;
    private Handler mTickHandler; // for tick
    private Runnable mTickRunnable;
    private boolean isTickRunning = false;
    /**
     * Last value written to each vehicle property. The value -1 lies outside every computed range,
     * so the first tick writes all fields. A value is stored only after its write returns, so a
     * write that throws is retried on the next tick.
     */
    private int mPrevTimeFormat = -1;
    private int mPrevYear1 = -1;
    private int mPrevYear2 = -1;
    private int mPrevMonth = -1;
    private int mPrevDay = -1;
    private int mPrevAmpm = -1;
    private int mPrevHour = -1;
    private int mPrevMinute = -1;
    private int mPrevSecond = -1;
    /**
     * Created lazily on the first tick rather than in onStart. The property manager is fetched
     * from it once and then reused.
     */
    private Car mCar = null;
    private CarPropertyManager mCarPropertyManager = null;

    GnssTimeHackTrigger mGnssTrigger;
    private OemTimeShellCommand mShellCommand;
    TimeTestAutomationReceiver mTimeTestAutomationReceiver;
    private AlarmManager mAlarmManager;

    /**
     * Only logs readiness. Nothing waits on it, and updateTimeCanMessage uses the car objects
     * whether or not the service is ready.
     */
    private final Car.CarServiceLifecycleListener mCarServiceLifecycleListener =
        new Car.CarServiceLifecycleListener() {
        @Override
        public void onLifecycleChanged(Car car, boolean ready) {
            if (ready) {
                Log.d(TAG, "CarService is " + (ready ? "ready." : "not ready."));
            }
        }
    };

    public OemTimeService(Context context) {
        super(context);
        Log.d(TAG, "OemTimeService constructor");
        this.mContext = context;
        // The alarm manager is fetched here, while the GNSS trigger and the tick loop start only
        // in onStart.
        mAlarmManager = mContext.getSystemService(AlarmManager.class);
    }

    @Override
    public String getFeatureDeclaration() {
        return "com.drarilix.time";
    }

    @Override
    public void onBootPhase(int phase) {
    }

    @Override
    public void onStart() {
        Log.d(TAG, "OemTimeService onStart()");

        // Everything the binder stub reaches through this instance is created before
        // publishBinderService runs, so no incoming call can see a null mGnssTrigger or
        // mShellCommand.
        mGnssTrigger = new GnssTimeHackTrigger(mContext);
        initializeTick();

        // Setup Shell commands
        mShellCommand = new OemTimeShellCommand(mContext, this);

        // The reference is only held; the constructor already registers for test-automation
        // packets.
        mTimeTestAutomationReceiver = new TimeTestAutomationReceiver(mContext);

        publishBinderService("oemtimeservice", mService);
        Log.d(TAG, "publishBinderService.OEM_TIME_SERVICE end");
    }

    /**
     * Each binder method logs and then delegates to the matching public method of the outer
     * service without adding checks of its own.
     */
    private final IBinder mService = new IOemTimeManager.Stub() {

        @Override
        public void onShellCommand(FileDescriptor in, FileDescriptor out,
            FileDescriptor err, String[] args, ShellCallback callback,
            ResultReceiver resultReceiver) {
            mShellCommand.exec(this, in, out, err, args, callback, resultReceiver);
        }

        @Override
        public boolean isRealTimeArrived() {
            Log.d(TAG, "isRealTimeArrived called");
            return OemTimeService.this.isRealTimeArrived();
        }

        @Override
        public long getRealTime () {
            Log.d(TAG, "getRealTime called");
            return OemTimeService.this.getRealTime();
        }

        @Override
        public String setTimeZoneWithTZID (String tzid) {
            Log.d(TAG, "setTimeZoneWithTZID called");
            return OemTimeService.this.setTimeZoneWithId(tzid);
        }

        @Override
        public String setTimeZoneWithOffsetMin (int offsetMin) {
            Log.d(TAG, "setTimeZoneWithOffsetMin called");
            // The binder takes minutes; setTimeZoneWithOffsetMin converts them to milliseconds.
            return OemTimeService.this.setTimeZoneWithOffsetMin(offsetMin);
        }

    };


    /**
     * Being synchronized, together with the isTickRunning flag, keeps repeated calls from posting
     * a second runnable. new Handler() binds to the looper of the calling thread, so ticks run on
     * the thread that called onStart.
     */
    private synchronized void initializeTick() {
        if (isTickRunning) {
            return;
        }

        Log.d(TAG, "initializeTick");

        mTickHandler = new Handler();
        mTickRunnable = new Runnable() {
           @Override
           public void run() {
                tick();
                // Reposting after tick returns makes the real period 950 ms plus the time tick
                // takes. Once started, the loop keeps rescheduling itself.
                mTickHandler.postDelayed(this, TICK_PERIOD);
           }
        };

        mTickHandler.postDelayed(mTickRunnable, TICK_PERIOD);
        isTickRunning = true;
   }

    private void tick() {
        updateTimeCanMessage();
    }

    private void updateTimeCanMessage() {

        // Set by any changed field except seconds, so a tick that only advances the second is not
        // logged.
        boolean showLog = false;
        if (mCar == null) {
            // A zero wait timeout makes createCar return without blocking for the car service; the
            // listener is told when the connection changes.
            mCar = Car.createCar(mContext, /* handler= */ null,
                /* waitTimeoutMs= */ 0L, mCarServiceLifecycleListener);
        }

        if (mCarPropertyManager == null) {
            // If this yields null, setIntProperty below throws NullPointerException and the catch
            // logs it. The field stays null, so the next tick fetches again.
            mCarPropertyManager = (CarPropertyManager) mCar.getCarManager(Car.PROPERTY_SERVICE);
        }

        try {
            // Get the current time, and set the values
            Calendar calendar = Calendar.getInstance();

            int userId = ActivityManager.getCurrentUser();
            int timeformat = (DateFormat.is24HourFormat(mContext, userId) ? 2 : 1); // 1: 12h, 2: 24h
            int year  = calendar.get(Calendar.YEAR);
            // The century is sent as an offset from 19, with the two-digit year sent separately.
            // For example, 2024 gives year1 1 and year2 24, and 1999 gives 0 and 99. Years outside
            // 1900–2199 send 3 in both fields.
            int year1 = (year >= 1900 && year <= 2199) ? (year / 100) - 19 : 3;
            int year2 = (year >= 1900 && year <= 2199) ? year % 100 : 3;
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            // Calendar.AM_PM is 0 or 1, so this sends 1 for AM and 2 for PM.
            int ampm = calendar.get(Calendar.AM_PM) + 1;
            // HOUR is the 12-hour field (0–11), whatever timeformat says. Noon and midnight both
            // send 0, and ampm tells them apart.
            int hour = calendar.get(Calendar.HOUR);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            if (mPrevTimeFormat != timeformat) {
                mCarPropertyManager.setIntProperty(VENDOR_PBV_HU_TIMEFORMAT, /* areaId= */ 0, timeformat);
                mPrevTimeFormat = timeformat;
                showLog = true;
            }

            if (mPrevYear1 != year1) {
               mCarPropertyManager.setIntProperty(VENDOR_PBV_HU_DISPLAYYEAR1, /* areaId= */ 0, year1);
               mPrevYear1 = year1;
               showLog = true;
            }

            if (mPrevYear2 != year2) {
               mCarPropertyManager.setIntProperty(VENDOR_PBV_HU_DISPLAYYEAR2, /* areaId= */ 0, year2);
               mPrevYear2 = year2;
               showLog = true;
            }

            if (mPrevMonth != month) {
               mCarPropertyManager.setIntProperty(VENDOR_PBV_HU_DISPLAYMONTH, /* areaId= */ 0, month);
               mPrevMonth = month;
               showLog = true;
            }

            if (mPrevDay != day) {
               mCarPropertyManager.setIntProperty(VENDOR_PBV_HU_DISPLAYDAY, /* areaId= */ 0, day);
               mPrevDay = day;
               showLog = true;
            }

            if (mPrevHour != hour) {
               mCarPropertyManager.setIntProperty(VENDOR_PBV_HU_DISPLAYHOUR, /* areaId= */ 0, hour);
               mPrevHour = hour;
               showLog = true;
            }

            if (mPrevAmpm != ampm) {
               mCarPropertyManager.setIntProperty(VENDOR_PBV_HU_DISPLAYAMPMINFO, /* areaId= */ 0, ampm);
               mPrevAmpm = ampm;
               showLog = true;
            }

            if (mPrevMinute != minute) {
               mCarPropertyManager.setIntProperty(VENDOR_PBV_HU_DISPLAYMINUTE, /* areaId= */ 0, minute);
               mPrevMinute = minute;
               showLog = true;
            }

            if (mPrevSecond != second) {
               mCarPropertyManager.setIntProperty(VENDOR_PBV_HU_DISPLAYSECOND, /* areaId= */ 0, second);
               mPrevSecond = second;
            }

            if (showLog == true) {
               Log.d(TAG, "OemTimeService time set " + ((timeformat==1) ? " (12H) " : " (24H) ") + (year1+19) + year2 + "/" + month + "/" + day + " | " + ((ampm==1) ? "AM ": "PM ") + hour + ":" + minute + ":" + second);
            }
        } catch (RuntimeException e) {
            // A failing write aborts the remaining fields of this tick, but the tick loop keeps
            // running.
            Log.w(TAG, "Error while setting Car property: ", e);
        }

        // Runs on every tick, outside the try block. The trigger only registers the GPS listener
        // while its status is still 0.
        mGnssTrigger.triggerGnssTimeHack();
    }

    public boolean isRealTimeArrived() {
        if (mGnssTrigger.isGnssArrived()) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 until a GPS fix has been seen, and after that the fix time in UTC milliseconds.
     */
    public long getRealTime() {
        if (false == isRealTimeArrived()) {
            return -1;
        }

        return getGnssTime();
    }

    public long getGnssTime() {
        return mGnssTrigger.getGnssTime();
    }

    /**
     * Always returns -1; no network time source is consulted.
     */
    public long getNetworkTime() {
        return -1;
    }

    public String setTimeZoneWithId(String TZID)
    {
        // ICU maps an unrecognised ID to its unknown zone, whose ID is Etc/Unknown. That name is
        // returned and the system zone is left unchanged.
        if (TimeZone.UNKNOWN_ZONE_ID.equals(TimeZone.getTimeZone(TZID).getID()))
        {
            return "Etc/Unknown";
        }
        else
        {
            // The caller's string is passed on as given, not the ID that ICU resolved it to.
            mAlarmManager.setTimeZone(TZID);
            return TZID;
        }
    }

    public String setTimeZoneWithOffsetMilli(int offset)
    {
        // Looks up canonical zone IDs in any region (null) whose raw offset, ignoring daylight
        // saving, equals offset.
        Set<String> TZIDs = TimeZone.getAvailableIDs(TimeZone.SystemTimeZoneType.CANONICAL, null, offset);
        Iterator<String> iter = TZIDs.iterator();
        if (TZIDs.size() != 0)
        {
            // When several zones share the offset, the one chosen is the first in the set's
            // iteration order.
            String first = iter.next();
            mAlarmManager.setTimeZone(first);
            return first;
        }
        else
        {
            // No zone has exactly this raw offset (1 ms, for example), so the zone is not changed.
            return "Etc/Unknown";
        }
    }

    public String setTimeZoneWithOffsetMin(int offset)
    {
        // Converts minutes to milliseconds: 330 becomes 19,800,000 and -300 becomes -18,000,000.
        return setTimeZoneWithOffsetMilli(offset * 60 * 1000);
    }
}
