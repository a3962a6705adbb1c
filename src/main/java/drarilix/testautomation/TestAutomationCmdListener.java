package drarilix.testautomation;

/**
 * Receives the tester's packets of the commands it is registered for.
 */
public abstract class TestAutomationCmdListener {

    // The binder that the service holds; TestAutomationManager registers and unregisters it.
    final ITestAutomationCmdListener mBinder = new ITestAutomationCmdListener.Stub() {
        @Override
        public void onPacketReceived(byte[] packet) {
            TestAutomationCmdListener.this.onPacketReceived(packet);
        }
    };

    public abstract void onPacketReceived(byte[] data);
}
