/*
 * Host stand-in: the power HAL (a device), served as vendor.mobis.powerhal.IPowerHal/default. It
 * keeps the RTC alarm it is given, answers it, and prints each call.
 */
package host;

import vendor.mobis.powerhal.IPowerHal;

class PowerHal extends IPowerHal.Stub {
    private int mAlarmSec = -1;
    private boolean mAlarmInterrupt;

    @Override
    public void setRTCAlarm(int sec) {
        HeadUnit.println("powerhal: setRTCAlarm " + sec);
        mAlarmSec = sec;
        mAlarmInterrupt = true;
    }

    @Override
    public String getRTCAlarm() {
        String alarm = mAlarmSec + (mAlarmInterrupt ? "" : " (interrupt disabled)");
        HeadUnit.println("powerhal: getRTCAlarm -> " + alarm);
        return alarm;
    }

    @Override
    public void disableAlarmInterrupt() {
        HeadUnit.println("powerhal: disableAlarmInterrupt");
        mAlarmInterrupt = false;
    }
}
