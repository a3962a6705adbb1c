/*
 * Connects the power service to a vendor microcontroller communication HAL. It binds to the HAL,
 * registers callbacks for the power and video-setup channels, decodes incoming packets into
 * service calls, and sends named outgoing packets using prebuilt headers. Setup happens only on a
 * real device with MODEL_PBV, in this order: bind, build the header tables, then register
 * callbacks if the bind succeeded. In any other case mMicomCommunicationConnected stays false, so
 * sendPacket returns early. The service proxy and the connected flag are shared by the
 * constructor, the death recipient and sendPacket; after a binder death nothing in this class
 * reconnects.
 */
package com.drarilix.power.manager;

import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.drarilix.power.DrarilixPowerConstants;
import com.drarilix.power.DrarilixPowerManagerService;
import com.drarilix.power.protocol.DisplayHalProtocol;
import com.drarilix.power.protocol.PowerHalProtocol;

import java.util.HashMap;
import java.util.Map;

import vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunication;
import vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunicationCallback;

public class OemMicomCommunicationManager {
    private static final String TAG = OemMicomCommunicationManager.class.getSimpleName();
    private static final String DBG_TAG = "OemMicomCommunicationManager";

    private static final String IMICOM_COMMUNICATION_AIDL_INTERFACE =
                "vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunication/default";


    // Power manager service
    private DrarilixPowerManagerService mService;
    // Protocol Binder
    private IMicomCommunication mMicomCommunication;
    /**
     * Two separate callback instances, one per channel id registered in the constructor. Both run
     * the same dispatch, which switches on function id and not on which instance received the
     * packet.
     */
    private MicomCommunicationCallbackImpl mPowerHalProtocolCallback;
    private MicomCommunicationCallbackImpl mDisplayHalProtocolCallback;
    private boolean mMicomCommunicationConnected;
    // OEM Type
    private int mOEM = -1;
    private IBinderListener mIBinderListener;

    /**
     * These maps are static, so every instance shares them. makeHalProtocolHeader refills them on
     * each PBV construction, overwriting the same keys.
     */
    private static final Map<String, MicomHeader> POWERHAL_PROTOCOL_HEADERS = new HashMap<>();
    private static final Map<String, MicomHeader> DISPLAYHAL_PROTOCOL_HEADERS = new HashMap<>();
    /**
     * Every header built below uses this type id.
     */
    private static final byte TYPE_ID_APP = 1;
    private static final byte UNKNOWN = 0;

    public class IBinderListener implements IBinder.DeathRecipient {
        private IBinder mIBinder;

        public IBinderListener(IBinder iBinder) {
            this.mIBinder = iBinder;
        }

        @Override
        public void binderDied() {
            if (mIBinder != null) {
                mIBinder.unlinkToDeath(this, 0);
                mIBinder = null;
            }

            Log.d(TAG, "OemMicomCommunicationManager binderDied");

            mMicomCommunication = null;
            // Once the binder is dead, sendPacket no longer uses the service
            mMicomCommunicationConnected = false;
        }
    }

    public OemMicomCommunicationManager(DrarilixPowerManagerService service, int oem) {
        mService = service;

        // OEM Type
        mOEM = oem;

        if (!Build.IS_EMULATOR) {
            if (mOEM == DrarilixPowerConstants.MODEL_PBV) {
                // Bind Micom Protocol
                bindMicomCommunication();

                // Make HAL Protocol Header
                makeHalProtocolHeader();

                // Headers are built even when binding failed, but they go unused because
                // sendPacket stops at the connected check.
                if (mMicomCommunicationConnected) {
                    // Create Protocol Callback Instance
                    mPowerHalProtocolCallback = new MicomCommunicationCallbackImpl();
                    mDisplayHalProtocolCallback = new MicomCommunicationCallbackImpl();

                    try {
                        // Both registrations share one try block, so if the first throws, the
                        // video-setup callback is never registered.
                        mMicomCommunication.registerCallback(mPowerHalProtocolCallback,
                                PowerHalProtocol.CID_POWER);
                        mMicomCommunication.registerCallback(mDisplayHalProtocolCallback,
                                DisplayHalProtocol.CID_VIDEOSETUP);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void bindMicomCommunication() {
        // waitForDeclaredService blocks the constructor until the service is up, and returns null
        // if the service is not declared on the device.
        IBinder binder = ServiceManager.waitForDeclaredService(IMICOM_COMMUNICATION_AIDL_INTERFACE);
        if (binder == null) {
            Log.d(TAG, DBG_TAG + "binder is null");
        } else {
            mIBinderListener = new IBinderListener(binder);
            try {
                binder.linkToDeath(mIBinderListener, 0);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }

            mMicomCommunication = IMicomCommunication.Stub.asInterface(binder);
            if (mMicomCommunication == null) {
                Log.d(TAG, DBG_TAG + " fail to get service");
            } else {
                Log.d(TAG, DBG_TAG + " get service");
                // The flag is set even if linkToDeath threw above; it reflects only that a proxy
                // was obtained.
                mMicomCommunicationConnected = true;
            }
        }
    }

    private void makeHalProtocolHeader() {
        Log.d(TAG,"makeHalProtocolHeader called");
        // Request entries (the _C and _REQ names) use CID_POWER as sender and MID_POWER as
        // receiver with high function byte 0x04. The _M entries swap sender and receiver and use
        // 0x84.
        POWERHAL_PROTOCOL_HEADERS.put("PWR_STATE_C_REQ", new MicomHeader(PowerHalProtocol.CID_POWER,
                PowerHalProtocol.MID_POWER, TYPE_ID_APP, (byte)0x04, (byte)0x01));
        POWERHAL_PROTOCOL_HEADERS.put("PWR_STATE_M", new MicomHeader(PowerHalProtocol.MID_POWER,
                PowerHalProtocol.CID_POWER, TYPE_ID_APP, (byte)0x84, (byte)0x01));
        POWERHAL_PROTOCOL_HEADERS.put("PWR_AV_C", new MicomHeader(PowerHalProtocol.CID_POWER,
                PowerHalProtocol.MID_POWER, TYPE_ID_APP, (byte)0x04, (byte)0x02));
        POWERHAL_PROTOCOL_HEADERS.put("PWR_MICOM_STATE_KEEP_C", new MicomHeader(PowerHalProtocol.CID_POWER,
                PowerHalProtocol.MID_POWER, TYPE_ID_APP, (byte)0x04, (byte)0x04));
        POWERHAL_PROTOCOL_HEADERS.put("Power_Batt_9V_Status_C_Req", new MicomHeader(PowerHalProtocol.CID_POWER,
                PowerHalProtocol.MID_POWER, TYPE_ID_APP, (byte)0x04, (byte)0x06));
        POWERHAL_PROTOCOL_HEADERS.put("Power_Batt_9V_Status_M", new MicomHeader(PowerHalProtocol.MID_POWER,
                PowerHalProtocol.CID_POWER, TYPE_ID_APP, (byte)0x84, (byte)0x06));
        POWERHAL_PROTOCOL_HEADERS.put("Power_Ready_To_Reset_M", new MicomHeader(PowerHalProtocol.MID_POWER,
                PowerHalProtocol.CID_POWER, TYPE_ID_APP, (byte)0x84, (byte)0x07));

        // The display header uses the video-setup ids as sender and receiver, with high function
        // byte 0x08.
        DISPLAYHAL_PROTOCOL_HEADERS.put("LCD_TURN_BACKLIGHT_C", new MicomHeader(DisplayHalProtocol.CID_VIDEOSETUP,
                DisplayHalProtocol.MID_VIDEOSETUP, TYPE_ID_APP, (byte)0x08, (byte)0x01));
    }

    /**
     * Holds the five routing bytes that sendPacket passes to sendMessage in field order. equals
     * compares all five bytes.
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

    /**
     * Micom IMicomCommunicationCallback
     */
    public class MicomCommunicationCallbackImpl extends IMicomCommunicationCallback.Stub {
        @Override
        public void onMicomProtoPacket(IMicomCommunicationCallback.MicomPacket mcPacket) {
            Log.d(TAG, "[" + DBG_TAG + "]" + " receiverId: 0x" + String.format("%02x", mcPacket.receiverId & 0xFF)
                    + " funcIdH: 0x" + String.format("%02x", mcPacket.funcIdH & 0xFF) + " funcIdL: 0x" + String.format("%02x", mcPacket.funcIdL & 0xFF)
                    + " value len: " + mcPacket.value.length + " value: " + bytesToHexString(mcPacket.value));
            // Power_State_M reads value[0] and value[1], so a payload shorter than 2 bytes throws
            // ArrayIndexOutOfBoundsException out of this callback; the other cases need at least 1
            // byte.
            int mPowerState;
            int mBatt9VStatus;
            int mDisplayState;

            // Conversion the 1byte variable to 2byte function id.
            int mFunctionId = ((mcPacket.funcIdH & 0xFF) << 8) | (mcPacket.funcIdL & 0xFF);
            // Function ids with no matching case fall out of the switch and are dropped after the
            // log line above.
            switch (mFunctionId) {
                /**
                 * Micom를 통해서 PowerHAL->INCAR::PWR::STATE 의 수신 처리
                 */
                case PowerHalProtocol.Power_State_M.functionId:
                    // Java bytes are signed, so a state byte of 0x80 or above becomes negative
                    // here.
                    mPowerState = mcPacket.value[0];
                    int mStateChangeReason = mcPacket.value[1];
                    int mSizeOfValue = mcPacket.value.length;

                    // Payloads other than 4 bytes use a different state encoding that is remapped here
                    if (mSizeOfValue != 4) {
                        if (mPowerState == 0x02) {
                            mPowerState = PowerHalProtocol.MCU_PowerState.LOGIC_OFF;
                        } else if (mPowerState == 0x03) {
                            mPowerState = PowerHalProtocol.MCU_PowerState.PRE_SYSTEM_OFF;
                        } else if (mPowerState == 0x04) {
                            mPowerState = PowerHalProtocol.MCU_PowerState.SYSTEM_OFF;
                        }
                    }

                    Log.d(TAG, "Power_State_M Procotol packet was delievered, Power State : " + mPowerState
                            + ", mStateChangeReason : " + mStateChangeReason
                            + " , mSizeOfValue : " + mSizeOfValue
                            );

                    // On this packet-driven path the third argument is always false.
                    mService.onOemPowerStateChanged(mPowerState, mStateChangeReason, false);
                    break;

                /**
                 * INCAR::MICOM::PWR::BATT_9V_STATUS 수신시 PowerHAL에 전달
                 */
                case PowerHalProtocol.Power_Batt_9V_Status_M.functionId:
                    mBatt9VStatus = mcPacket.value[0];
                    Log.d(TAG, "Power_Batt_9V_Status_M Procotol packet was delievered, mBatt9VStatus : " + mBatt9VStatus);

                    mService.onBatt9VstateChanged(mBatt9VStatus);
                    break;

                /**
                 * PowerHAL->MICOM::LCD_TURN_BACKLIGHT_C 의 전송의 대한 처리
                 */
                case DisplayHalProtocol.Lcd_Turn_Backlight_C.functionId:
                    // The backlight state is only logged and is not forwarded to the service.
                    mDisplayState = mcPacket.value[0];
                    Log.d(TAG, "LCD_TURN_BACKLIGHT_C Procotol packet was delievered, BackLight State : " + mDisplayState);
                    break;
            }
        }

        @Override
        public String getInterfaceHash() {
            // These return fixed interface metadata that the AIDL stub reports to the remote side,
            // identical for both callback instances.
            return "notfrozen";
        }

        @Override
        public int getInterfaceVersion() {
            return 1;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits followed by a comma, so {0x01, (byte)0xAB} gives
     * "01,ab," with a trailing comma. An empty array gives an empty string.
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for(byte b :  bytes) {
            sb.append(String.format("%02x", b & 0xFF));
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Four names can actually be sent: the three power requests in the switch and
     * LCD_TURN_BACKLIGHT_C. Any other name, including keys that exist in the maps such as
     * PWR_STATE_M, ends at the null check below.
     */
    public void sendPacket(String protocolName, byte[] data) {
        if (!mMicomCommunicationConnected) {
            Log.d(TAG, "sendPacket called but not executed , reason : mMicomCommunicationConnected is false ");
            return;
        }

        MicomHeader mcHeader = null;
        Log.d(TAG, "sendPacket called : protocolName : " + protocolName);

        // A string switch hashes its argument, so a null protocolName throws NullPointerException
        // here.
        switch (protocolName) {
            case "PWR_MICOM_STATE_KEEP_C" :
                Log.d(TAG, "sendPacket Power_Micom_State_Keep_C");
                mcHeader = POWERHAL_PROTOCOL_HEADERS.get(protocolName);
                break;

            case "PWR_STATE_C_REQ" :
                Log.d(TAG, "sendPacket Power_State_C_Req");
                mcHeader = POWERHAL_PROTOCOL_HEADERS.get(protocolName);
                break;

            case "Power_Batt_9V_Status_C_Req" :
                Log.d(TAG, "sendPacket Power_Batt_9V_Status_C_Req");
                mcHeader = POWERHAL_PROTOCOL_HEADERS.get(protocolName);
                break;

            case "LCD_TURN_BACKLIGHT_C" :
                Log.d(TAG, "sendPacket Lcd_Turn_Backlight_C");
                mcHeader = DISPLAYHAL_PROTOCOL_HEADERS.get(protocolName);
                break;
        }

        if (mcHeader == null) {
            Log.d(TAG, "sendPacket not executed, unknown protocolName : " + protocolName);
            return;
        }

        try {
            // data is sent as the payload without any length check. A RemoteException is only
            // printed, so callers cannot tell whether the packet went out.
            mMicomCommunication.sendMessage(mcHeader.senderId, mcHeader.receiverId,
                    mcHeader.typeId, mcHeader.funcIdH, mcHeader.funcIdL, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

}
