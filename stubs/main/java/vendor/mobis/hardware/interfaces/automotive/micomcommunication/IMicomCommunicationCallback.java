/*
 * Stand-in interface of the MICOM communication HAL's callback: the MCU's packets.
 */
package vendor.mobis.hardware.interfaces.automotive.micomcommunication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMicomCommunicationCallback extends IInterface {
    void onMicomProtoPacket(MicomPacket packet) throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, attaches no descriptor, so queryLocalInterface returns null.
     */
    abstract class Stub extends Binder implements IMicomCommunicationCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class MicomPacket {
        public byte receiverId;
        public byte funcIdH;
        public byte funcIdL;
        public byte[] value;
    }
}
