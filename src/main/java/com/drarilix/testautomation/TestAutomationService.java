/*
 * Runs a system service that sets up a fixed Ethernet interface with a static IPv4 address, turns
 * daemon listening on or off as the enable property and interface readiness change, and routes
 * received packets to remote listeners by command code. At the boot-completed phase it connects to
 * netd, registers a network observer and, if the interface already exists, schedules its
 * configuration; observer callbacks then update mIsInterfaceReady. Binder calls and observer
 * events post messages to one handler, whose callback does the netd configuration and the start,
 * stop and send requests to TestAutomationDaemonManager. onStart creates that handler and daemon
 * manager, and the listener map is read and written only under mLock.
 */
package com.drarilix.testautomation;

import android.content.Context;
import android.net.INetd;
import android.net.InterfaceConfigurationParcel;
import android.net.LinkAddress;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ServiceSpecificException;
import android.os.ShellCallback;
import android.os.SystemProperties;
import android.util.Log;

import com.drarilix.server.DrarilixSystemService;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import drarilix.testautomation.ITestAutomationCmdListener;
import drarilix.testautomation.ITestAutomationManager;
import drarilix.testautomation.TestAutomationCommand;

public class TestAutomationService extends DrarilixSystemService {
    public static final String TAG = "TestAutomationService";
    /**
     * Only netd events for this interface name change readiness.
     */
    private static final String TESTAUTOMATION_INTERFACE_NAME = "eth1";
    private static final String TESTAUTOMATION_INTERFACE_ADDR = "192.168.105.1/16";
    /**
     * Persistent system property holding the enable flag as the text true or false.
     */
    private static final String TESTAUTOMATION_ENABLED_PROP = "persist.sys.testautomation.enabled";

    private final Context mContext;
    private TestAutomationShellCommand mShellCommand;
    private Handler mHandler;
    /**
     * Set true when the expected address appears on the interface and false when the interface is
     * removed; with the enable property it decides whether listening should run.
     */
    private boolean mIsInterfaceReady = false;
    /**
     * Changes only when the handler runs a start or stop request, not when the request is posted.
     */
    private boolean mIsListening = false;

    private final Object mLock = new Object();
    /**
     * Interface that netd configuration calls target; it starts equal to
     * TESTAUTOMATION_INTERFACE_NAME and nothing here reassigns it.
     */
    private String mIfName =  TESTAUTOMATION_INTERFACE_NAME;
    private INetd mNetd;

    /**
     * Maps a command code to the remote listeners registered for it; a list is created on first
     * registration and stays in the map even when emptied.
     */
    private final Map<Integer, RemoteCallbackList<ITestAutomationCmdListener>> mCmdListeners =
            new HashMap<>();

    private TestAutomationDaemonManager mTestAutomationDaemonManager = null;

    public TestAutomationService(Context context) {
        super(context);
        mContext = context;
        Log.d(TAG, "TestAutomationService constructor");
    }

    @Override
    public String getFeatureDeclaration() {
        return "com.drarilix.testautomation";
    }

    @Override
    public void onBootPhase(int phase) {
        if (phase == PHASE_BOOT_COMPLETED) {
            // Without netd no observer is registered and no existing interface is set up.
            mNetd = INetd.Stub.asInterface((IBinder)mContext.getSystemService("netd"));
            if (mNetd == null) {
                return;
            }
            Log.d(TAG, "register NetworkObserver");
            try {
                mNetd.registerUnsolicitedEventListener(new TestAutomationNetworkObserver());
            } catch (RemoteException e) {
                Log.e(TAG, "failed to register NetworkObserver: " + e.toString());
            }

            // A null list means the netd query failed, so setup of an already present interface is
            // skipped; link-up events reported later to the observer can still schedule the
            // address.
            String[] interfaces = getInterfaceList();
            if (interfaces == null) {
                return;
            }
            // Covers an interface that already exists at boot, whose link-up may have come before
            // the observer was registered; only the first match is set up.
            for (String ifc : interfaces) {
                if (ifc.equals(TESTAUTOMATION_INTERFACE_NAME)) {
                    setUpExistingInterface(ifc);
                    return;
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Handler(Callback) binds to the looper of the thread running onStart, so every message is
        // handled on that thread, one at a time.
        mHandler = new Handler(mHandlerCallback);
        publishBinderService("mobistestautomationservice", mService);
        Log.d(TAG, "TestAutomationService on start");

        mTestAutomationDaemonManager = new TestAutomationDaemonManager(this);
        mShellCommand = new TestAutomationShellCommand(mContext);
    }

    /**
     * Logic for starting or stopping the listening logic for the interface.
     * if TestAutomation is enabled and the interface is ready, the listening logic should be on.
     * else if listening logic is on, turn off.
     */
    private void maybeStartOrStopListening() {
        // Listening needs both conditions; losing either stops it only if it is on, so calls in a
        // steady state post nothing.
        if (isEnabled() && mIsInterfaceReady) {
            if (!mIsListening) {
                mHandler.sendEmptyMessage(MSG_REQUEST_START_LISTENING);
            }
        } else if(mIsListening) {
            mHandler.sendEmptyMessage(MSG_REQUEST_STOP_LISTENING);
        }
    }

    /**
     * request start listening packets from TestAutomation daemon
     */
    private void requestStartListening() {
        mTestAutomationDaemonManager.requestStartListening();
        mIsListening = true;
    }

    /**
     * request stop listening packets to TestAutomation daemon
     */
    private void requestStopListening() {
        mTestAutomationDaemonManager.requestStopListening();
        mIsListening = false;
    }

    /**
     * to add a static ip address
     * @param addr target address to be added
     * @return true succeeded, false failed
     */
    private boolean addAddress(LinkAddress addr) {
        return addAddress(addr.getAddress(), addr.getPrefixLength());
    }

    /**
     * A netd error or remote failure is logged and reported as false instead of thrown.
     */
    private boolean addAddress(InetAddress ip, int prefixLen) {
        try {
            mNetd.interfaceAddAddress(mIfName, ip.getHostAddress(), prefixLen);
        } catch (ServiceSpecificException | RemoteException e) {
            Log.e(TAG, "failed to add " + ip + "/" + prefixLen + " : " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * The interface-changed and address-removed callbacks do nothing.
     */
    class TestAutomationNetworkObserver extends NetworkObserverBase {
        @Override
        public void onInterfaceAdded(String ifName) {
            Log.d(TAG, "onInterfaceAdded: ifName: " + ifName);
        }

        @Override
        public void onInterfaceRemoved(String ifName) {
            Log.d(TAG, "onInterfaceRemoved: ifName: " + ifName);
            // Removing the interface clears readiness, which stops listening if it was on.
            if (ifName.equals(TESTAUTOMATION_INTERFACE_NAME)) {
                mIsInterfaceReady = false;
                maybeStartOrStopListening();
            }
        }

        @Override
        public void onInterfaceLinkStateChanged(String ifName, boolean up) {
            Log.d(TAG, "onInterfaceLinkStateChanged: ifName: " + ifName + " up: " + up);
            // Link-up only schedules the address to be added after two seconds; readiness waits
            // for the address-updated event.
            if (ifName.equals(TESTAUTOMATION_INTERFACE_NAME) && up) {
                mHandler.sendEmptyMessageDelayed(MSG_INTERFACE_ADD_ADDRESS,
                        DELAY_SEND_INTERFACE_MESSAGE);
            }
        }

        @Override
        public void onInterfaceAddressUpdated(String addr, String ifName, int flags, int scope) {
            Log.d(TAG, "onInterfaceAddressUpdated: ifName: " + ifName + " addr: " + addr);
            // Any other address reported on the interface is ignored.
            if (ifName.equals(TESTAUTOMATION_INTERFACE_NAME) &&
                    addr.equals(TESTAUTOMATION_INTERFACE_ADDR)) {
                mIsInterfaceReady = true;
                maybeStartOrStopListening();
            }
        }

        @Override
        public void onInterfaceChanged(String ifName, boolean up) {
        }

        @Override
        public void onInterfaceAddressRemoved(String addr, String ifName, int flags, int scope) {
        }
    }

    /**
     * An interface already up only needs the static address, while a down one gets a full
     * configuration that sets the address and brings it up; both are delayed two seconds. A null
     * configuration or failed query schedules nothing.
     */
    private void setUpExistingInterface(String ifName) {
        InterfaceConfigurationParcel ifConfig = null;
        try {
            ifConfig = mNetd.interfaceGetCfg(ifName);
        } catch(ServiceSpecificException | RemoteException e) {
            Log.e(TAG, "failed to get interface configuration: " + e.toString());
            return;
        }
        if (ifConfig != null) {
            if (Arrays.asList(ifConfig.flags).contains("up")) {
                mHandler.sendEmptyMessageDelayed(MSG_INTERFACE_ADD_ADDRESS,
                        DELAY_SEND_INTERFACE_MESSAGE);
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_INTERFACE_SET_CONFIGURATION,
                        DELAY_SEND_INTERFACE_MESSAGE);
            }
        }
    }

    /**
     * Replaces the interface configuration in one netd call, with flags holding only up or down
     * and an empty hardware address; a non-IPv4 address throws before netd is called.
     */
    private boolean setInterfaceConfiguration(LinkAddress ipv4Addr, boolean setIfaceUp) {
        if (!(ipv4Addr.getAddress() instanceof Inet4Address)) {
            throw new IllegalArgumentException("Invalid or mismatched Inet4Address");
        }

        InterfaceConfigurationParcel ifcg = new InterfaceConfigurationParcel();
        ifcg.ifName = mIfName;

        ifcg.ipv4Addr = ipv4Addr.getAddress().getHostAddress();
        ifcg.prefixLength = ipv4Addr.getPrefixLength();
        ifcg.hwAddr = "";
        ifcg.flags = setIfaceUp ? new String[]{ "up" } : new String[]{ "down" };

        try {
            mNetd.interfaceSetCfg(ifcg);
        } catch (RemoteException | ServiceSpecificException e) {
            Log.e(TAG, "Setting IPv4 address to " + ifcg.ipv4Addr + "/" + ifcg.prefixLength
                    + " failed: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns null when netd fails, which the caller treats as having nothing to set up.
     */
    private String[] getInterfaceList() {
        String[] list = null;
        try {
            list = mNetd.interfaceGetList();
        } catch (RemoteException | ServiceSpecificException e) {
            Log.e(TAG, "Getting interfaces failed: " + e.toString());
        }
        return list;
    }

    /**
     * Binder calls arrive on binder threads, so enable checks and listener map access are done
     * under mLock.
     */
    private final IBinder mService = new ITestAutomationManager.Stub() {
        @Override
        public boolean sendPacket(byte[] packet) {
            synchronized(mLock) {
                // Returning true means the packet was queued to the handler, not that the daemon
                // sent it; when disabled nothing is queued.
                if(!isEnabled()) {
                    Log.w(TAG, "TestAutomation is not enabled. Cannot send packet");
                    return false;
                }
                Bundle data = new Bundle();
                data.putByteArray("packet", packet);
                Message msg = new Message();
                msg.what = MSG_REQUEST_SEND_PACKET;
                msg.setData(data);
                mHandler.sendMessage(msg);
                return true;
            }
        }

        @Override
        public void setTestAutomationEnable(boolean enable) {
            synchronized(mLock) {
                // An unchanged value rewrites nothing and leaves listening as it is.
                if (isEnabled() == enable) {
                    Log.w(TAG, "setTestAutomationEnable - Same value");
                    return;
                }
                // Being a persist property, the value outlives a reboot; listening is then
                // re-evaluated against it and interface readiness.
                SystemProperties.set(TESTAUTOMATION_ENABLED_PROP, String.valueOf(enable));
                maybeStartOrStopListening();
            }
        }

        @Override
        public boolean isTestAutomationEnabled() {
            synchronized(mLock) {
                return isEnabled();
            }
        }

        @Override
        public void registerCmdListener(ITestAutomationCmdListener listener, int[] cmds) {
            Log.v(TAG, "registerCmdListener");
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }

            synchronized(mLock) {
                // The same listener is registered once per listed code; for cmds {1, 2} it joins
                // two lists and is called for packets whose first byte is 1 or 2.
                for (int cmd : cmds) {
                    if (mCmdListeners.get(cmd) == null) {
                        mCmdListeners.put(cmd, new RemoteCallbackList<>());
                    }
                    mCmdListeners.get(cmd).register(listener);
                }
            }
        }

        @Override
        public void unregisterCmdListener(ITestAutomationCmdListener listener) {
            Log.v(TAG, "unregisterCmdListener");
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }

            synchronized(mLock) {
                // Every list is visited because the caller does not say which codes it registered;
                // a list that becomes empty stays in the map.
                Set<Integer> keys = mCmdListeners.keySet();
                // remove target listener from all the list
                for (Integer key : keys) {
                    if (mCmdListeners.get(key).unregister(listener)) {
                        // The key is logged as two hex digits of its low byte, so 224 prints as
                        // 0xe0.
                        Log.v(TAG, "unregister listener for cmd: 0x" + String.format("%02x", (key & 0xff)) + " succeeded");
                    } else {
                        Log.v(TAG, "listener was not registered for cmd: " + key);
                    }
                }
            }
        }

        @Override
        public void onShellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
                String[] args, ShellCallback callback, ResultReceiver resultReceiver) {
            // Shell calls go to the single TestAutomationShellCommand created in onStart.
            mShellCommand.exec(this, in, out, err, args, callback, resultReceiver);
        }


        @Override
        protected void dump(FileDescriptor fd, final PrintWriter pw, String[] args) {
            pw.println("TESTAUTOMATION MANAGER");
            pw.println("    Registered cmd listeners:");

            synchronized(mLock) {
                Set<Integer> keys = mCmdListeners.keySet();
                for (Integer key : keys) {
                    pw.println("    Command: " + TestAutomationCommand.toString(key));
                    RemoteCallbackList<ITestAutomationCmdListener> listeners = mCmdListeners.get(key);
                    if (listeners != null) {
                        listeners.dump(pw, "        ");
                    }
                }
            }
        }
    };

    /**
     * The two interface messages are posted with DELAY_SEND_INTERFACE_MESSAGE, the others
     * immediately.
     */
    private static final int MSG_INTERFACE_SET_CONFIGURATION = 1;
    private static final int MSG_INTERFACE_ADD_ADDRESS = 2;
    private static final int MSG_REQUEST_START_LISTENING = 3;
    private static final int MSG_REQUEST_STOP_LISTENING = 4;
    private static final int MSG_REQUEST_SEND_PACKET = 5;

    private static final int DELAY_SEND_INTERFACE_MESSAGE = 2000; // 2 seconds
    private static final int DELAY_SEND_MESSAGE = 100; // 100 ms

    /**
     * Returning true marks every message, unknown ones included, as handled.
     */
    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INTERFACE_SET_CONFIGURATION: {
                    Log.v(TAG, "Set interface configuration");
                    setInterfaceConfiguration(new LinkAddress(TESTAUTOMATION_INTERFACE_ADDR), true);
                    break;
                }
                case MSG_INTERFACE_ADD_ADDRESS: {
                    Log.v(TAG, "Add interface address");
                    addAddress(new LinkAddress(TESTAUTOMATION_INTERFACE_ADDR));
                    break;
                }
                case MSG_REQUEST_START_LISTENING: {
                    Log.v(TAG, "Request start listening");
                    requestStartListening();
                    break;
                }
                case MSG_REQUEST_STOP_LISTENING: {
                    Log.v(TAG, "Request stop listening");
                    requestStopListening();
                    break;
                }
                case MSG_REQUEST_SEND_PACKET: {
                    // The packet travels in the message Bundle under the key packet, as put there
                    // by sendPacket.
                    Bundle data = msg.getData();
                    byte[] packet = data.getByteArray("packet");
                    mTestAutomationDaemonManager.requestSendPacket(packet);
                    break;
                }
                default:
                    Log.w(TAG, "Not supported message: " + msg.what);
            }
            return true;
        }
    };

    /**
     * Read on every call, so a value just set is seen at once; a missing property counts as false.
     */
    private boolean isEnabled() {
        return SystemProperties.getBoolean(TESTAUTOMATION_ENABLED_PROP, false);
    }

    void onPacketReceived(byte[] packet) {
        Log.v(TAG, "onPacketReceived");
        // Read as unsigned, so byte 0xE0 selects key 224 rather than -32.
        int cmd = Byte.toUnsignedInt(packet[0]);

        synchronized(mLock) {
            RemoteCallbackList<ITestAutomationCmdListener> listeners = mCmdListeners.get(cmd);
            if (listeners != null) {
                // beginBroadcast and finishBroadcast must pair; mLock is held throughout, so
                // registration changes wait until every listener has been called.
                int size = listeners.beginBroadcast();
                Log.v(TAG, "The Number of listeners: " + size);
                for(int i=0; i<size; i++) {
                    ITestAutomationCmdListener listener = listeners.getBroadcastItem(i);
                    try {
                        listener.onPacketReceived(packet);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                listeners.finishBroadcast();
            } else {
                Log.w(TAG, "Listener for cmd: " + TestAutomationCommand.toString(cmd) + " is not registered");
            }
        }
    }
}
