/*
 * Host stand-in: the test automation daemon, which talks to the tester over eth1 on the car.
 * It prints each request and, while listening, hands the service the tester's packets that
 * HeadUnit gives it ("ta HEXBYTES").
 */
package host;

import android.os.RemoteException;

import java.util.HexFormat;

import vendor.mobis.testautomation.ITestAutomationDaemon;
import vendor.mobis.testautomation.ITestAutomationDaemonCallback;

class TestAutomationDaemon extends ITestAutomationDaemon.Stub {
    private ITestAutomationDaemonCallback mCallback;
    private boolean mListening;

    @Override
    public void startListening() {
        HeadUnit.println("testautomationd: startListening");
        mListening = true;
    }

    @Override
    public void stopListening() {
        HeadUnit.println("testautomationd: stopListening");
        mListening = false;
    }

    @Override
    public void sendPacket(byte[] packet) {
        HeadUnit.println("testautomationd: sendPacket " + HexFormat.of().formatHex(packet));
    }

    @Override
    public void registerCallback(ITestAutomationDaemonCallback callback) {
        HeadUnit.println("testautomationd: registerCallback");
        mCallback = callback;
    }

    void fromTester(byte[] packet) throws RemoteException {
        if (!mListening || mCallback == null) {
            HeadUnit.println("testautomationd: not listening, packet dropped");
            return;
        }
        HeadUnit.println("testautomationd: packet from tester " + HexFormat.of().formatHex(packet));
        mCallback.onPacketReceived(packet);
    }
}
