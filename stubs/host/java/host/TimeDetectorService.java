/*
 * Host stand-in: Android's time detector service, served as "time_detector". It prints each manual
 * time suggestion with its time as an instant and accepts it; it moves no clock.
 */
package host;

import android.app.timedetector.ITimeDetectorService;
import android.app.timedetector.ManualTimeSuggestion;
import android.os.Binder;
import android.os.IBinder;

import java.time.Instant;

class TimeDetectorService extends ITimeDetectorService.Default {
    private final Binder mBinder = new Binder();

    TimeDetectorService() {
        mBinder.attachInterface(this, ITimeDetectorService.Stub.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    @Override
    public boolean suggestManualTime(ManualTimeSuggestion suggestion) {
        HeadUnit.println("time_detector: suggestManualTime "
                + Instant.ofEpochMilli(suggestion.getUnixEpochTime().getUnixEpochTimeMillis()));
        return true;
    }
}
