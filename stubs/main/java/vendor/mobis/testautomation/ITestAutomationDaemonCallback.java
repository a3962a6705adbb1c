/*
 * Stand-in interface of the test automation daemon's callback: the tester's packets.
 */
package vendor.mobis.testautomation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITestAutomationDaemonCallback extends IInterface {
    void onPacketReceived(byte[] packet) throws RemoteException;

    abstract class Stub extends Binder implements ITestAutomationDaemonCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
