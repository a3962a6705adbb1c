/*
 * Host stand-in: the MICOM communication HAL (the MCU's link), served and declared under
 * vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunication/default.
 * It prints each message the services send and hands the MCU's packets that HeadUnit gives it
 * ("micom CLIENT FUNC HEXBYTES") to the callbacks of that client id.
 */
package host;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunication;
import vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunicationCallback;

class Micom extends IMicomCommunication.Stub {
    private final List<IMicomCommunicationCallback> mCallbacks = new ArrayList<>();
    private final List<Byte> mClientIds = new ArrayList<>();

    @Override
    public void registerCallback(IMicomCommunicationCallback callback, byte clientId) {
        HeadUnit.println(String.format("micom: registerCallback client %02X", clientId));
        mCallbacks.add(callback);
        mClientIds.add(clientId);
    }

    @Override
    public void sendMessage(byte senderId, byte receiverId, byte typeId, byte funcIdH,
            byte funcIdL, byte[] data) {
        HeadUnit.println(String.format("micom: sendMessage %02X->%02X type %02X func %02X%02X %s",
                senderId, receiverId, typeId, funcIdH, funcIdL, HexFormat.of().formatHex(data)));
    }

    /** A packet from the MCU to the callbacks of one client id. */
    void fromMcu(byte clientId, int function, byte[] value) throws RemoteException {
        IMicomCommunicationCallback.MicomPacket packet =
                new IMicomCommunicationCallback.MicomPacket();
        packet.receiverId = clientId;
        packet.funcIdH = (byte) (function >> 8);
        packet.funcIdL = (byte) function;
        packet.value = value;
        for (int i = 0; i < mCallbacks.size(); i++) {
            if (mClientIds.get(i) == clientId) {
                mCallbacks.get(i).onMicomProtoPacket(packet);
            }
        }
    }
}
