package drarilix.power;

import drarilix.power.IOEMAvPowerStateListener;
import drarilix.power.IOEMDisplayListener;
import drarilix.power.IOEMPowerStateListener;

interface IDrarilixPower {
    void registerListener(IOEMPowerStateListener listener);
    void registerListenerWithCompletion(IOEMPowerStateListener listener, String packageName);
    void unregisterListener(IOEMPowerStateListener listener);
    void finished(int state, IOEMPowerStateListener listener, String pkgName);
    void addAvPowerStateListener(IOEMAvPowerStateListener listener);
    void removeAvPowerStateListener(IOEMAvPowerStateListener listener);
    void registerDisplayStateListener(IOEMDisplayListener listener);
    void unregisterDisplayStateListener(IOEMDisplayListener listener);
    void oemAvOn();
    void oemAvOff();
    void oemAvPowerOn();
    void oemAvPowerOff();
    void oemDisplayOn();
    void oemDisplayOff();
    int getOemAvPowerState();
    int getOemPowerState();
    int getOemDisplayState();
    int getADMSetupState();
    void requestADMSetupState(int admstate);
    void requestMicomPwrKeepStart(int mode);
    void requestMicomPwrKeepStop(int mode);
    void setRTCAlarmTime(int sec);
}
