/*
 * Connects to the micom communication HAL through the service manager, frames outgoing requests
 * and decodes incoming replies for the owning variant service. The constructor binds and registers
 * a callback once, and only on real hardware. Each public request method checks the connected flag
 * before a five-byte header and a payload are sent. Incoming packets arrive on the callback, where
 * the two function-code bytes are rejoined and the variant and device-version replies are handed
 * to the service. A death listener clears the HAL reference and the connected flag, after which
 * every request returns early.
 */
package com.drarilix.variant;

import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunication;
import vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunicationCallback;

/**
 * Sends function-coded requests to the micom HAL and passes the replies it recognises to
 * DrarilixVariantService.
 */
public class MicomCommunicationManager {

    private static final String DBG_TAG = "MicomCommunicationManager";

    private static final String IMICOM_COMMUNICATION_AIDL_INTERFACE =
        "vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunication/default";

    /**
     * Outgoing header bytes: this side is the sender with the CID value and the MID value is the
     * receiver. The same CID is also passed when the callback is registered.
     */
    private static final byte SystemHAL_MID_SYSTEM = 1;
    private static final byte SystemHAL_CID_SYSTEM = (byte) 0x8A;
    private static final byte TYPE_ID_APP = (byte) 0x01;

    // Micom Function Codes
    private static final int SYS_VARIANT_CODE_C_REQ = 0x0102;
    /**
     * Each reply code is its request code with the top bit set, for example 0x0102 becomes 0x8102.
     * Only these two replies are dispatched by the callback.
     */
    private static final int SYS_VARIANT_CODE_M_RESP = 0x8102;
    private static final int SYS_VARIANT_CODE_SAVE_C = 0x0103;
    private static final int SYS_VARIANT_CODE_COMPLETE_C = 0x010D;
    private static final int SYS_DEVICE_VERSION_C_REQ = 0x0104;
    private static final int SYS_DEVICE_VERSION_M_RESP = 0x8104;

    // Micom Communication variables
    private boolean mMicomCommunicationConnected;
    /**
     * Kept as a field so the registered stub stays referenced for the manager's lifetime. It is
     * created only after a successful bind.
     */
    private MicomCommunicationCallbackImpl mMicomCommunicationCallback;
    private IMicomCommunication mMicomCommunication;

    // member variables
    private DrarilixVariantService mService;

    // binds to the micom HAL and registers for its packets
    public MicomCommunicationManager(DrarilixVariantService service) {
        Log.d("VariantService", "[MicomCommunicationManager] construct");
        this.mService = service;
        // On an emulator nothing is bound, so the connected flag stays false and every public
        // request just logs and returns.
        if (!Build.IS_EMULATOR) {
            bindMicomCommunication();
            if (mMicomCommunicationConnected) {
                mMicomCommunicationCallback = new MicomCommunicationCallbackImpl();
                try {
                    // A RemoteException here is only printed. The connected flag is left true, so
                    // requests are still sent.
                    mMicomCommunication.registerCallback(mMicomCommunicationCallback, SystemHAL_CID_SYSTEM);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private void bindMicomCommunication() {
        Log.d("VariantService", "[MicomCommunicationManager] bindMicomCommunication");
        Log.d("VariantService", "[MicomCommunicationManager] before waitForDeclaredService");
        // Blocks the constructor's thread until the declared service is available. A null result
        // leaves the manager disconnected.
        IBinder binder = ServiceManager.waitForDeclaredService(IMICOM_COMMUNICATION_AIDL_INTERFACE);
        Log.d("VariantService", "[MicomCommunicationManager] after waitForDeclaredService");
        if (binder == null) {
            Log.d("VariantService", "[MicomCommunicationManager] binder is null");
        } else {
            // The listener is linked before the interface is wrapped. If linking fails, the error
            // is printed and binding continues without death notification.
            mIBinderListener = new IBinderListener(binder);
            try {
                binder.linkToDeath(mIBinderListener, 0);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            // Only a non-null interface sets the connected flag. The public methods rely on that
            // flag because sendMessageWithData dereferences mMicomCommunication without a check.
            mMicomCommunication = IMicomCommunication.Stub.asInterface(binder);
            if (mMicomCommunication == null) {
                Log.d("VariantService", "[MicomCommunicationManager] fail to get service");
            } else {
                Log.d("VariantService", "[MicomCommunicationManager] get service");
                mMicomCommunicationConnected = true;
            }
        }
    }

    private IBinderListener mIBinderListener;


    public void requestVariantCode() {
        Log.d("VariantService", "[MicomCommunicationManager] requestVariantCode");
        // This guard is shared by all four public requests, so an unbound or dead HAL turns the
        // call into a logged no-op.
        if (!mMicomCommunicationConnected) {
            Log.d("VariantService", "[MicomCommunicationManager] requestVariantCode, micom is not connected");
            return;
        }
        sendMessage(SYS_VARIANT_CODE_C_REQ);
    }

    public void updateVariantCode(byte[] eolData) {
        Log.d("VariantService", "[MicomCommunicationManager] updateVariantCode");
        if (!mMicomCommunicationConnected) {
            Log.d("VariantService", "[MicomCommunicationManager] updateVariantCode, micom is not connected");
            return;
        }
        // The EOL bytes are forwarded unchanged as the payload, and their length and layout are
        // not checked here.
        sendMessageWithData(SYS_VARIANT_CODE_SAVE_C, eolData);
    }

    public void sendVariantComplete(byte task) {
        Log.d("VariantService", "[MicomCommunicationManager] updateVariantCode");
        if (!mMicomCommunicationConnected) {
            Log.d("VariantService", "[MicomCommunicationManager] updateVariantCode, micom is not connected");
            return;
        }
        // The task byte becomes a one-byte payload.
        byte[] data = new byte[]{task};
        sendMessageWithData(SYS_VARIANT_CODE_COMPLETE_C, data);
    }

    public void requestDeviceVersion() {
        Log.d("VariantService", "[MicomCommunicationManager] requestDeviceVersion");
        if (!mMicomCommunicationConnected) {
            Log.d("VariantService", "[MicomCommunicationManager] requestDeviceVersion, micom is not connected");
            return;
        }
        sendMessage(SYS_DEVICE_VERSION_C_REQ);
    }

    private void sendMessage(int functionCode) {
        // Requests without data still send a zero-length array rather than null.
        byte[] data = new byte[]{};
        sendMessageWithData(functionCode, data);
    }

    private void sendMessageWithData(int functionCode, byte[] data) {
        // Splits the 16-bit code into two bytes, e.g. 0x010D gives funcIdH 0x01 and funcIdL 0x0D.
        // Bits above 16 are dropped.
        byte funcIdH = (byte)((functionCode & 0xff00) >> 8);
        byte funcIdL = (byte)(functionCode & 0xff);
        MicomHeader mcHeader = new MicomHeader(
                SystemHAL_CID_SYSTEM, SystemHAL_MID_SYSTEM, TYPE_ID_APP, funcIdH, funcIdL);
        try {
            // A RemoteException is printed and swallowed, so callers get no sign that the send
            // failed.
            mMicomCommunication.sendMessage(
                    mcHeader.senderId, mcHeader.receiverId, mcHeader.typeId,
                    mcHeader.funcIdH, mcHeader.funcIdL, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups the five header bytes for one send. Its equals compares all five fields.
     */
    private static class MicomHeader {
        byte senderId;
        byte receiverId;
        byte typeId;
        byte funcIdH;
        byte funcIdL;

        public MicomHeader(byte senderId, byte receiverId, byte typeId, byte funcIdH, byte funcIdL) {
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.typeId = typeId;
            this.funcIdH = funcIdH;
            this.funcIdL = funcIdL;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MicomHeader that = (MicomHeader) o;
            return senderId == that.senderId &&
                    receiverId == that.receiverId &&
                    typeId == that.typeId &&
                    funcIdH == that.funcIdH &&
                    funcIdL == that.funcIdL;
        }
    }

    public class MicomCommunicationCallbackImpl extends IMicomCommunicationCallback.Stub {

        public MicomCommunicationCallbackImpl() {
        }

        @Override
        public void onMicomProtoPacket(IMicomCommunicationCallback.MicomPacket mcPacket) {
            Log.d("VariantService", "[MicomCommunicationManager] receiverId: 0x" + String.format("%02x", mcPacket.receiverId & 0xff) +
                    " funcIdH: 0x" + String.format("%02x", mcPacket.funcIdH & 0xff) +
                    " funcIdL: 0x" + String.format("%02x", mcPacket.funcIdL & 0xff) +
                    " value len: " + mcPacket.value.length + " value: " + bytesToHexString(mcPacket.value));

            // Masking with 0xff undoes byte sign extension. A funcIdH of 0x81 is -127 as a byte,
            // and without the mask the shift would give a negative int instead of 0x8102.
            int functionCode = ((mcPacket.funcIdH & 0xff) << 8) | (mcPacket.funcIdL & 0xff);
            // Any code other than the two replies falls through and is ignored.
            switch (functionCode) {
                case SYS_VARIANT_CODE_M_RESP:
                    mService.onVariantPacketReceived(mcPacket.value);
                    break;
                case SYS_DEVICE_VERSION_M_RESP:
                    mService.onVersionPacketReceived(mcPacket.value);
                    break;
            }
        }

        /**
         * Gives fixed answers to the AIDL stub's interface hash and version queries.
         */
        public String getInterfaceHash() {
            return "notfrozen";
        }
        public int getInterfaceVersion() {
            return 1;
        }
    }
    /**
     * Renders each byte as two lowercase hex digits followed by a comma, so {0x0A, 0xFF} gives
     * "0a,ff," and an empty array gives an empty string.
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes){
            sb.append(String.format("%02x", b&0xff));
            sb.append(",");

        }
        return sb.toString();
    }

    /**
     * Runs when the HAL's binder dies. Only the constructor binds, so the manager stays
     * disconnected from then on.
     */
    public class IBinderListener implements IBinder.DeathRecipient {
        private IBinder mIBinder;

        public IBinderListener(IBinder iBinder) {
            this.mIBinder = iBinder;
        }

        @Override
        public void binderDied() {
            // The null check makes a repeated call skip the unlink.
            if (mIBinder != null) {
                mIBinder.unlinkToDeath(this, 0);
                mIBinder = null;
            }
            Log.d("VariantService", "[MicomCommunicationManager] binderDied");

            // Clearing the flag along with the reference keeps later public calls from reaching
            // the null interface.
            mMicomCommunication = null;
            mMicomCommunicationConnected = false;
        }
    }
}
