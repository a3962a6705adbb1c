package drarilix.testautomation;

oneway interface ITestAutomationCmdListener {
    void onPacketReceived(in byte[] packet);
}
