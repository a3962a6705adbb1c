/*
 * Stand-in interface of the GNSS HAL's vendor extension (a device interface): the calls that
 * DrarilixLocationService makes, in-process binder only.
 */
package common.android.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICommonGnss extends IInterface {
    String DESCRIPTOR = "common.android.location.ICommonGnss";

    void setCommonLocationListener(ICommonLocationListener listener) throws RemoteException;

    void removeCommonLocationListener() throws RemoteException;

    void setAccelMountAngle(float roll, float pitch, float yaw, float lateral)
            throws RemoteException;

    void setGyroMountAngle(float roll, float pitch, float yaw) throws RemoteException;

    void setMMFB(HalCommonGnssMapMatchingInfo mapMatchingInfo) throws RemoteException;

    void resetGnss(int type) throws RemoteException;

    void activeDefaultLeverArm(boolean active) throws RemoteException;

    void setLeverArm(int component, float x, float y, float z) throws RemoteException;

    void startHippoLogging() throws RemoteException;

    void stopHippoLogging() throws RemoteException;

    boolean startReplay(String logPath, int repeatCount) throws RemoteException;

    boolean pauseReplay() throws RemoteException;

    boolean stopReplay() throws RemoteException;

    int setRawData(byte[] data) throws RemoteException;

    int stopGpsListening() throws RemoteException;

    boolean startDltLogging() throws RemoteException;

    boolean stopDltLogging() throws RemoteException;

    abstract class Stub extends Binder implements ICommonGnss {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICommonGnss asInterface(IBinder obj) {
            // A binder without this descriptor attached gives null, whereas AIDL-generated
            // asInterface wraps a remote binder in a proxy.
            return obj == null ? null : (ICommonGnss) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
