/*
 * Stand-in interface of the GNSS HAL vendor extension's listener (a device interface): the
 * callbacks that DrarilixLocationService implements, in-process binder only.
 */
package common.android.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ICommonLocationListener extends IInterface {
    void onGnssLocationChanged(HalCommonGnssLocation location) throws RemoteException;

    void onFixAccuracyErrorReceived(HalCommonGnssFixAccuracyError fixAccuracyError)
            throws RemoteException;

    void onRawDataReceived(byte[] data, int len) throws RemoteException;

    void onSvStatusExtChanged(List<HalCommonGnssSvStatusExt> svStatusExt) throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    abstract class Stub extends Binder implements ICommonLocationListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
