/*
 * Stand-in interface of the power HAL (a device): the RTC alarm calls that DrarilixPowerHalManager
 * makes, in-process binder only.
 */
package vendor.mobis.powerhal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPowerHal extends IInterface {
    String DESCRIPTOR = "vendor.mobis.powerhal.IPowerHal";

    void setRTCAlarm(int sec) throws RemoteException;

    String getRTCAlarm() throws RemoteException;

    void disableAlarmInterrupt() throws RemoteException;

    abstract class Stub extends Binder implements IPowerHal {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPowerHal asInterface(IBinder obj) {
            return obj == null ? null : (IPowerHal) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
