package drarilix.location;

import drarilix.location.CommonGnssMapMatchingInfo;
import drarilix.location.IDrarilixLocationListener;

interface IDrarilixLocationManager {
    void setLocationListener(IDrarilixLocationListener listener);
    void removeLocationListener(IDrarilixLocationListener listener);
    void setAccelMountAngle(float roll, float pitch, float yaw, float lateral);
    void setGyroMountAngle(float roll, float pitch, float yaw);
    void setMapMatchingInfo(in CommonGnssMapMatchingInfo mapMatchingInfo);
    void resetGnss(int type);
    void activeDefaultLeverArm(boolean active);
    void setLeverArm(int component, float x, float y, float z);
    void startHippoLogging();
    void stopHippoLogging();
    boolean startReplay(String logPath, int repeatCount);
    boolean pauseReplay();
    boolean stopReplay();
    int setRawData(in byte[] data);
    int stopGpsListening();
    boolean startDltLogging();
    boolean stopDltLogging();
}
