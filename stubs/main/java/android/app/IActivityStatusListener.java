/*
 * Stand-in for the head unit framework's addition to Android: the listener of activity events that
 * the activity manager reports, in-process binder only.
 */
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IActivityStatusListener extends IInterface {
    void onActivityCreate(String className, String packageName, int width) throws RemoteException;

    void onActivityStart(String className, String packageName) throws RemoteException;

    void onActivityResume(String className, String packageName, int width) throws RemoteException;

    void onActivityPause(String className, String packageName) throws RemoteException;

    void onActivityStop(String className, String packageName) throws RemoteException;

    void onActivityDestroy(String className, String packageName, int width) throws RemoteException;

    abstract class Stub extends Binder implements IActivityStatusListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
