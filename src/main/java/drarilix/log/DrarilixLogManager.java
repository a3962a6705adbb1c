/*
 * Client side of the log service. A single instance wraps the IDrarilixLogManager proxy, and every
 * public method goes through call, which finds the service if needed, runs one remote method, and
 * turns a missing service or a RemoteException into a fallback. On failure, start methods return
 * false and status methods return -1; the listener methods pass the listener's mBinder.
 */
package drarilix.log;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class DrarilixLogManager {
    private static final String TAG = "DrarilixLogManager";

    // Singleton obj
    private static DrarilixLogManager sInstance;

    // IDrarilixLogManager service
    private static IDrarilixLogManager sService;

    private interface Call<T> {
        T run(IDrarilixLogManager service) throws RemoteException;
    }

    private DrarilixLogManager() {
        // May store null if the service is not up yet; call retries the lookup later.
        sService = DrarilixLogManager.getService();
    }

    public static synchronized DrarilixLogManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new DrarilixLogManager();

        return sInstance;
    }

    /** @hide */
    static public IDrarilixLogManager getService() {
        // Returns the cached proxy if one is set; otherwise it looks the service up by name
        // without storing it, leaving that to the constructor and to call.
        if (DrarilixLogManager.sService != null)
            return sService;

        IBinder b = ServiceManager.getService("mobislog");
        return IDrarilixLogManager.Stub.asInterface(b);
    }

    // Gives the fallback, -1 or false, where the service is missing or the call fails.
    private static <T> T call(String name, Call<T> call, T fallback) {
        if (sService == null) {
            // Retries the lookup on each call until the service appears; once set, the proxy is
            // kept, even after a RemoteException.
            sService = DrarilixLogManager.getService();
        }
        if (sService == null) {
            Log.e(TAG, name + ": mobislog is not available");
            return fallback;
        }
        try {
            return call.run(sService);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in " + name, e);
            return fallback;
        }
    }

    public boolean startBugReport(boolean screenshot) {
        // False may be the service's answer or the fallback.
        return call("startBugReport", service -> service.startBugReport(screenshot), false);
    }

    public boolean startMicomLogCollection() {
        return call("startMicomLogCollection", IDrarilixLogManager::startMicomLogCollection,
                false);
    }

    public void registerDrarilixLogEventListener(DrarilixLogEventListener listener) {
        call("registerDrarilixLogEventListener", service -> {
            service.registerDrarilixLogEventListener(listener.mBinder);
            // Void remote methods return null so they fit Call<T>, with null as the fallback.
            return null;
        }, null);
    }

    public void unregisterDrarilixLogEventListener(DrarilixLogEventListener listener) {
        call("unregisterDrarilixLogEventListener", service -> {
            // Pass the same listener object that was registered, since its mBinder is what
            // identifies it to the service.
            service.unregisterDrarilixLogEventListener(listener.mBinder);
            return null;
        }, null);
    }

    public int getBugReportStatus() {
        // A -1 from here may come from the fallback, so it does not prove the service answered.
        return call("getBugReportStatus", IDrarilixLogManager::getBugReportStatus, -1);
    }

    public int getMicomLogCollectionStatus() {
        return call("getMicomLogCollectionStatus", IDrarilixLogManager::getMicomLogCollectionStatus,
                -1);
    }

    public boolean startErrorLogCollection(int errorLogId) {
        return call("startErrorLogCollection",
                service -> service.startErrorLogCollection(errorLogId), false);
    }

    public int getErrorLogCollectionStatus() {
        return call("getErrorLogCollectionStatus", IDrarilixLogManager::getErrorLogCollectionStatus,
                -1);
    }

    public boolean startExportLog() {
        return call("startExportLog", IDrarilixLogManager::startExportLog, false);
    }

    public int getExportLogStatus() {
        return call("getExportLogStatus", IDrarilixLogManager::getExportLogStatus, -1);
    }

    public boolean startSystemLogCollection(int logId) {
        return call("startSystemLogCollection", service -> service.startSystemLogCollection(logId),
                false);
    }

    public int getSystemLogCollectionStatus() {
        return call("getSystemLogCollectionStatus",
                IDrarilixLogManager::getSystemLogCollectionStatus, -1);
    }
}
