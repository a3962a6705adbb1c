/*
 * Stand-in interface of the MICOM communication HAL (a device): the calls that the services' MICOM
 * managers make, in-process binder only.
 */
package vendor.mobis.hardware.interfaces.automotive.micomcommunication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMicomCommunication extends IInterface {
    String DESCRIPTOR = "vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunication";

    void registerCallback(IMicomCommunicationCallback callback, byte clientId) throws RemoteException;

    void sendMessage(byte senderId, byte receiverId, byte typeId, byte funcIdH, byte funcIdL,
            byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IMicomCommunication {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMicomCommunication asInterface(IBinder obj) {
            // A binder lacking this descriptor gives null; AIDL-generated asInterface would wrap a
            // remote binder in a proxy.
            return obj == null ? null : (IMicomCommunication) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
