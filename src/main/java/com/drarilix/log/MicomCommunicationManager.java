/*
 * Connects to the MICOM communication AIDL service, registers a callback for packets, and sends
 * the request that asks for the MICOM log. All binding happens synchronously in the constructor,
 * which blocks in waitForDeclaredService and is skipped entirely on emulator builds.
 * mMicomCommunicationConnected is the shared state. It is set once the interface is obtained,
 * cleared by the death recipient, and checked by requestMicomLog before anything is sent. Incoming
 * packets are sorted by their 16-bit function id into log data or an end-of-log signal for the
 * service.
 */
package com.drarilix.log;

import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunication;
import vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunicationCallback;

/**
 * Binds to the MICOM communication HAL, sends the MICOM log request, and forwards the matching
 * responses to DrarilixLogService.
 */
public class MicomCommunicationManager {
    private static final String DBG_TAG = "MicomCommunicationManager";

    /**
     * Receives onMicomLogPacketReceived and onMicomLogFinished from the callback.
     */
    private DrarilixLogService mService;
    private IBinderListener mIBinderListener;
    private IMicomCommunication mMicomCommunication;
    private MicomCommunicationCallbackImpl mMicomCommunicationCallback;

    /**
     * Gates requestMicomLog, so sendMessageWithData is reached only while the interface field was
     * obtained and has not been cleared by binderDied.
     */
    private boolean mMicomCommunicationConnected;

    private static final String IMICOM_COMMUNICATION_AIDL_INTERFACE = "vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunication/default";

    /* MICOM type IDs */
    private static final byte UNKNOWN = 0x00;
    /**
     * Type id placed in the header of every outgoing packet.
     */
    private static final byte TYPE_ID_APP = 0x01;

    /* MICOM sender and receiver IDs */
    private static final byte SystemHAL_CID_SYSTEM = (byte)0x8A;
    /**
     * Receiver id for outgoing packets; the sender id is the byte above, which is also the id
     * passed to registerCallback.
     */
    private static final byte SystemHAL_MID_SYSTEM = 0x01;

    /* MICOM REQUEST func id */
    private static final int SYS_MICOM_LOG_C_REQ = 0x0106;

    /* MICOM RESPONSE func id*/
    private static final int SYS_MICOM_LOG_M_RESP = 0x8106;
    /**
     * The two response ids routed in onMicomProtoPacket: 0x8106 packets carry log data and 0x8107
     * signals that the log has ended.
     */
    private static final int SYS_MICOM_LOG_STOP_M_RESP = 0x8107;

    /**
     * Five header bytes for one outgoing packet, with the 16-bit function id split into a high and
     * a low byte.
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


        /**
         * Equality compares all five bytes.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MicomHeader that = (MicomHeader) o;
            return senderId == that.senderId && receiverId == that.receiverId && typeId == that.typeId && funcIdH == that.funcIdH && funcIdL == that.funcIdL;
        }
    }

    /**
     * Death recipient for the service binder; it clears the connection state shared with the outer
     * manager.
     */
    public class IBinderListener implements IBinder.DeathRecipient {
        private IBinder mIBinder; 

        public IBinderListener(IBinder iBinder) {
            mIBinder = iBinder;
        }

        @Override
        public void binderDied() {
            // The binder is unlinked and nulled only once, so a repeated call skips the unlink.
            if (mIBinder != null) {
                mIBinder.unlinkToDeath(this, 0);
                mIBinder = null;
            }

            Log.d("LogService", "[MicomCommunicationManager] binderDied");
            // After this, requestMicomLog returns early. Nothing in this class binds again, so the
            // connection stays down for the life of this object.
            mMicomCommunication = null;
            mMicomCommunicationConnected = false;
        }
    }

    public class MicomCommunicationCallbackImpl extends IMicomCommunicationCallback.Stub {
        @Override
        public void onMicomProtoPacket(IMicomCommunicationCallback.MicomPacket mcPacket) {
            Log.v("LogService", "[MicomCommunicationManager] "
                    + "receiverId: 0x" + String.format("%02x", (mcPacket.receiverId) & 0xff) + 
                    " funcIdH: 0x" + String.format("%02x", (mcPacket.funcIdH) & 0xff) + 
                    " funcIdL: 0x" + String.format("%02x", (mcPacket.funcIdL) & 0xff) + 
                    " value len: " + mcPacket.value.length + " value: " + bytesToHexString(mcPacket.value));
            // The two bytes are masked before combining because Java bytes are signed. For funcIdH
            // 0x81 and funcIdL 0x06, the mask gives (0x81 << 8) | 0x06 = 0x8106; without it, 0x81
            // would sign-extend to a negative int and match no case.
            switch (((mcPacket.funcIdH & 0xFF) << 8) | (mcPacket.funcIdL & 0xFF)) {
                case SYS_MICOM_LOG_M_RESP:
                    mService.onMicomLogPacketReceived(mcPacket.value);
                    break;
                case SYS_MICOM_LOG_STOP_M_RESP:
                    mService.onMicomLogFinished();
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getInterfaceVersion() {
            return 1;
        }

        @Override
        public String getInterfaceHash() {
            return "notfrozen";
        }
    };

    /**
     * Writes each byte as two lowercase hex digits followed by a comma, including after the last
     * byte. For example {0x0a, 0xff} gives "0a,ff,", and an empty array gives "".
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
            builder.append(",");
        }
        return builder.toString();
    }

    public MicomCommunicationManager(DrarilixLogService service) {
        Log.v("LogService", "[MicomCommunicationManager] construct");
        mService = service;

        // On an emulator nothing is bound, the flag stays false and every requestMicomLog call
        // only logs a warning.
        if (!Build.IS_EMULATOR) {
            bindMicomCommunication();
            // The callback is created and registered only after a successful bind; a
            // RemoteException here leaves the manager connected for sending but without a callback
            // receiving responses.
            if (mMicomCommunicationConnected) {
                mMicomCommunicationCallback = new MicomCommunicationCallbackImpl();
                try {
                    mMicomCommunication.registerCallback(mMicomCommunicationCallback, SystemHAL_CID_SYSTEM);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void bindMicomCommunication() {
        Log.v("LogService", "[MicomCommunicationManager] bindMicomCommunication");

        Log.v("LogService", "[MicomCommunicationManager] before waitForDeclaredService");
        // This blocks until the declared service is available, so constructing the manager can
        // stall its calling thread.
        IBinder binder = ServiceManager.waitForDeclaredService(IMICOM_COMMUNICATION_AIDL_INTERFACE);
        Log.v("LogService", "[MicomCommunicationManager] after waitForDeclaredService");


        if (binder != null) {
            mIBinderListener  = new IBinderListener(binder);
            try {
                // A failed linkToDeath is only printed; the interface is still used, just without
                // death notification.
                binder.linkToDeath(mIBinderListener, 0);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }

            mMicomCommunication = IMicomCommunication.Stub.asInterface(binder);

            if (mMicomCommunication == null) {
                Log.v("LogService", "[MicomCommunicationManager] fail to get service");
            } else {
                Log.v("LogService", "[MicomCommunicationManager] get service");
                mMicomCommunicationConnected = true;
            }
        } else {
            Log.w("LogService", "[MicomCommunicationManager] binder is null");
        }
    }

    public void requestMicomLog() {
        Log.v("LogService", "[MicomCommunicationManager] requestMicomLog");
        if (!mMicomCommunicationConnected) {
            Log.w("LogService", "[MicomCommunicationManager] requestMicomLog, micom is not connected");
            return;
        }
        sendMessage(SYS_MICOM_LOG_C_REQ);
    }

    /**
     * Requests that need no payload are sent with an empty byte array.
     */
    private void sendMessage(int requestCode) {
        byte[] data = new byte[0];
        sendMessageWithData(requestCode, data);
    }

    private void sendMessageWithData(int requestCode, byte[] data) {
        // The function id is split into two bytes, for example 0x0106 gives funcIdH 0x01 and
        // funcIdL 0x06; bits above 0xFFFF are discarded.
        byte funcIdH = (byte)((requestCode & 0xFF00) >> 8);
        byte funcIdL = (byte)(requestCode & 0x00FF);
        final MicomHeader mcHeader = new MicomHeader(SystemHAL_CID_SYSTEM, SystemHAL_MID_SYSTEM, TYPE_ID_APP, funcIdH, funcIdL);
        try {
            mMicomCommunication.sendMessage(mcHeader.senderId, mcHeader.receiverId, mcHeader.typeId, mcHeader.funcIdH, mcHeader.funcIdL, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
