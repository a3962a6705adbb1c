package drarilix.testautomation;

import drarilix.testautomation.ITestAutomationCmdListener;

interface ITestAutomationManager {
    boolean sendPacket(in byte[] packet);
    void setTestAutomationEnable(boolean enable);
    boolean isTestAutomationEnabled();
    void registerCmdListener(ITestAutomationCmdListener listener, in int[] cmds);
    void unregisterCmdListener(ITestAutomationCmdListener listener);
}
