/*
 * Client side of the power service: one shared instance, a cached IDrarilixPower proxy looked up
 * by name, and void methods that each forward one remote call through call. A missing service or a
 * RemoteException is only logged, so callers never learn whether a request reached the service.
 */
package drarilix.power;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class DrarilixPowerManager {
    private static final String TAG = "DrarilixPowerManager";

    // Singleton obj
    private static DrarilixPowerManager sInstance;

    // IDrarilixPower service
    private static IDrarilixPower sService;

    private interface Call {
        void run(IDrarilixPower service) throws RemoteException;
    }

    private DrarilixPowerManager() {
        // May store null when the service is not yet registered; call looks it up again.
        sService = DrarilixPowerManager.getService();
    }

    public static synchronized DrarilixPowerManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new DrarilixPowerManager();

        return sInstance;
    }

    /** @hide */
    static public IDrarilixPower getService() {
        // Returns the cached proxy if set; a fresh lookup is not stored here.
        if (DrarilixPowerManager.sService != null)
            return sService;

        IBinder b = ServiceManager.getService("mobispower");
        return IDrarilixPower.Stub.asInterface(b);
    }

    private static void call(String name, Call call) {
        if (sService == null) {
            // The lookup is retried on every call until found, then the proxy is kept for all
            // later calls.
            sService = DrarilixPowerManager.getService();
        }
        if (sService == null) {
            Log.e(TAG, name + ": mobispower is not available");
            return;
        }
        try {
            call.run(sService);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in " + name, e);
        }
    }

    public void oemAvOn() {
        call("oemAvOn", IDrarilixPower::oemAvOn);
    }

    public void oemAvOff() {
        call("oemAvOff", IDrarilixPower::oemAvOff);
    }

    public void oemAvPowerOn() {
        call("oemAvPowerOn", IDrarilixPower::oemAvPowerOn);
    }

    public void oemAvPowerOff() {
        call("oemAvPowerOff", IDrarilixPower::oemAvPowerOff);
    }

    public void oemDisplayOn() {
        call("oemDisplayOn", IDrarilixPower::oemDisplayOn);
    }

    public void oemDisplayOff() {
        call("oemDisplayOff", IDrarilixPower::oemDisplayOff);
    }

    public void requestADMSetupState(int admstate) {
        // Arguments go to the service as given, with no range check on admstate or sec.
        call("requestADMSetupState", service -> service.requestADMSetupState(admstate));
    }

    public void setRTCAlarmTime(int sec) {
        call("setRTCAlarmTime", service -> service.setRTCAlarmTime(sec));
    }
}
