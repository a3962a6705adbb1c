/*
 * Client-side facade over the test automation system service, which is found in the service
 * manager by name. The first construction of the process-wide instance stores the service binder
 * in a static field, and each call forwards to that binder. A RemoteException becomes a log line
 * and, for the calls that return a boolean, a false result. Listeners are passed as the binder
 * they own, so the listener object given to unregister must be the one that was registered.
 */
package drarilix.testautomation;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class TestAutomationManager {
    private static final String TAG = "TestAutomationManager";

    // Singleton obj
    private static TestAutomationManager sInstance;

    // ITestAutomationManager service
    private static ITestAutomationManager sService;

    private TestAutomationManager() {
        sService = TestAutomationManager.getService();
    }

    /**
     * Lazily creates the one instance; the class lock keeps two threads from both constructing it.
     * The context argument is not used.
     */
    public static synchronized TestAutomationManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new TestAutomationManager();

        return sInstance;
    }

    /** @hide */
    static public ITestAutomationManager getService() {
        // Reuses the stored binder once the constructor has set one; until then each call asks the
        // service manager again.
        if (TestAutomationManager.sService != null)
            return sService;

        IBinder b = ServiceManager.getService("mobistestautomationservice");
        return ITestAutomationManager.Stub.asInterface(b);
    }

    public void registerCmdListener(TestAutomationCmdListener listener, int[] cmds) {
        try {
            // Sends the listener's own binder, not the listener object, together with the command
            // bytes it wants.
            sService.registerCmdListener(listener.mBinder, cmds);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in registerCmdListener", e);
        }
    }

    public void unregisterCmdListener(TestAutomationCmdListener listener) {
        try {
            sService.unregisterCmdListener(listener.mBinder);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in unregisterCmdListener", e);
        }
    }

    public void setTestAutomationEnable(boolean enable) {
        try {
            sService.setTestAutomationEnable(enable);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in setTestAutomationEnable", e);
        }
    }

    public boolean isTestAutomationEnabled() {
        try {
            return sService.isTestAutomationEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in isTestAutomationEnabled", e);
            // A failed call reads the same as a service that reports automation off.
            return false;
        }
    }

    public boolean sendPacket(byte[] packet) {
        try {
            return sService.sendPacket(packet);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in sendPacket", e);
            // False covers both a failed call and a packet the service did not accept.
            return false;
        }
    }
}
