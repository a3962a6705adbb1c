/*
 * Wraps the test automation daemon's AIDL service. The constructor waits for the declared binder
 * and registers a callback that passes each received packet to
 * TestAutomationService.onPacketReceived. The request methods forward start, stop and send calls
 * through one helper, which handles a missing daemon or a failed call.
 */
package com.drarilix.testautomation;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import vendor.mobis.testautomation.ITestAutomationDaemon;
import vendor.mobis.testautomation.ITestAutomationDaemonCallback;

/**
 * Talks to the test automation daemon, which reaches the tester over eth1, and hands the tester's
 * packets to TestAutomationService.
 */
class TestAutomationDaemonManager {
    private static final String TAG = "TestAutomationDaemonManager";

    private static final String ITESTAUTOMATION_DAEMON_AIDL_INTERFACE =
            "vendor.mobis.testautomation.ITestAutomationDaemon/default";

    private final TestAutomationService mService;
    private ITestAutomationDaemon mDaemon;

    private interface DaemonRequest {
        void send(ITestAutomationDaemon daemon) throws RemoteException;
    }

    TestAutomationDaemonManager(TestAutomationService service) {
        mService = service;
        // Blocks until the daemon is registered; if the service is not declared it returns null,
        // which leaves mDaemon null, so every later request only logs a warning.
        IBinder binder = ServiceManager.waitForDeclaredService(ITESTAUTOMATION_DAEMON_AIDL_INTERFACE);
        mDaemon = ITestAutomationDaemon.Stub.asInterface(binder);
        request("registerCallback", daemon -> daemon.registerCallback(
                new ITestAutomationDaemonCallback.Stub() {
                    @Override
                    public void onPacketReceived(byte[] packet) {
                        // Runs on a binder thread of this process, not on the thread that built
                        // the manager.
                        mService.onPacketReceived(packet);
                    }
                }));
    }

    void requestStartListening() {
        request("startListening", ITestAutomationDaemon::startListening);
    }

    void requestStopListening() {
        request("stopListening", ITestAutomationDaemon::stopListening);
    }

    void requestSendPacket(byte[] packet) {
        request("sendPacket", daemon -> daemon.sendPacket(packet));
    }

    private void request(String name, DaemonRequest request) {
        if (mDaemon == null) {
            Log.w(TAG, name + ": daemon is not connected");
            return;
        }
        // A RemoteException is logged and dropped; callers get no result either way.
        try {
            request.send(mDaemon);
        } catch (RemoteException e) {
            Log.e(TAG, name + " failed: " + e.toString());
        }
    }
}
