/*
 * Stand-in interface of the test automation daemon, a program of the car that talks to the tester
 * over eth1: the calls that TestAutomationDaemonManager makes, in-process binder only.
 */
package vendor.mobis.testautomation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITestAutomationDaemon extends IInterface {
    String DESCRIPTOR = "vendor.mobis.testautomation.ITestAutomationDaemon";

    void startListening() throws RemoteException;

    void stopListening() throws RemoteException;

    void sendPacket(byte[] packet) throws RemoteException;

    void registerCallback(ITestAutomationDaemonCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ITestAutomationDaemon {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITestAutomationDaemon asInterface(IBinder obj) {
            return obj == null ? null : (ITestAutomationDaemon) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
