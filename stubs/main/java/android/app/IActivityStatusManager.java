/*
 * Stand-in for the head unit framework's addition to the activity manager: the registration of
 * activity-event listeners, which Android 15's IActivityManager lacks. This host serves it as its
 * own binder, "activity_status".
 */
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IActivityStatusManager extends IInterface {
    String DESCRIPTOR = "android.app.IActivityStatusManager";

    void registerActivityStatusBinderListener(IActivityStatusListener listener, int type, int flags)
            throws RemoteException;

    abstract class Stub extends Binder implements IActivityStatusManager {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IActivityStatusManager asInterface(IBinder obj) {
            return obj == null ? null
                    : (IActivityStatusManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
