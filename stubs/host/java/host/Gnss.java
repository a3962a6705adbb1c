/*
 * Host stand-in: the GNSS HAL and its vendor extension (a device). The HAL is served under
 * android.hardware.gnss.IGnss/default as an IBinder of its own whose getExtension() gives the
 * extension (Robolectric's Binder.getExtension does not work). The extension keeps the listener
 * and the settings it is given, prints each call, answers from its state, and sends the listener
 * what HeadUnit gives it: "gnss location LAT LON", "gnss accuracy EHPE", "gnss raw HEX",
 * "gnss sv SVID…".
 */
package host;

import android.os.IBinder;
import android.os.RemoteException;

import common.android.location.HalCommonGnssFixAccuracyError;
import common.android.location.HalCommonGnssLocation;
import common.android.location.HalCommonGnssMapMatchingInfo;
import common.android.location.HalCommonGnssSvStatusExt;
import common.android.location.ICommonGnss;
import common.android.location.ICommonLocationListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Is the vendor extension itself, while hal() wraps it in a dynamic-proxy IBinder so that a client
 * holding IGnss/default reaches it through getExtension(). Its only state is one listener and two
 * flags, replay and DLT logging. Each start call returns true only when that activity was not
 * already running, and each stop call returns whether it was running.
 */
class Gnss extends ICommonGnss.Stub {
    private ICommonLocationListener mListener;
    private boolean mReplaying;
    private boolean mDltLogging;

    /** The HAL's own binder: getExtension() gives this extension, other calls answer nothing. */
    IBinder hal() {
        // The liveness checks and unlinkToDeath answer true, so clients see a live binder. equals
        // and hashCode use identity, so the proxy behaves in collections. Any other call, transact
        // included, returns null.
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[] {IBinder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getExtension":
                            return this;
                        case "pingBinder":
                        case "isBinderAlive":
                        case "unlinkToDeath":
                            return true;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "IGnss/default";
                        default:
                            return null;
                    }
                });
    }

    private static void print(String call) {
        HeadUnit.println("gnss: " + call);
    }

    @Override
    public void setCommonLocationListener(ICommonLocationListener listener) {
        print("setCommonLocationListener");
        mListener = listener;
    }

    @Override
    public void removeCommonLocationListener() {
        print("removeCommonLocationListener");
        mListener = null;
    }

    @Override
    public void setAccelMountAngle(float roll, float pitch, float yaw, float lateral) {
        print("setAccelMountAngle " + roll + " " + pitch + " " + yaw + " " + lateral);
    }

    @Override
    public void setGyroMountAngle(float roll, float pitch, float yaw) {
        print("setGyroMountAngle " + roll + " " + pitch + " " + yaw);
    }

    @Override
    public void setMMFB(HalCommonGnssMapMatchingInfo info) {
        print("setMMFB " + info.latitude + " " + info.longitude + " heading " + info.heading
                + " matched " + info.matched);
    }

    @Override
    public void resetGnss(int type) {
        print("resetGnss " + type);
    }

    @Override
    public void activeDefaultLeverArm(boolean active) {
        print("activeDefaultLeverArm " + active);
    }

    @Override
    public void setLeverArm(int component, float x, float y, float z) {
        print("setLeverArm " + component + " " + x + " " + y + " " + z);
    }

    @Override
    public void startHippoLogging() {
        print("startHippoLogging");
    }

    @Override
    public void stopHippoLogging() {
        print("stopHippoLogging");
    }

    @Override
    public boolean startReplay(String logPath, int repeatCount) {
        boolean started = !mReplaying;
        mReplaying = true;
        print("startReplay " + logPath + " " + repeatCount + " -> " + started);
        return started;
    }

    @Override
    public boolean pauseReplay() {
        print("pauseReplay -> " + mReplaying);
        return mReplaying;
    }

    @Override
    public boolean stopReplay() {
        boolean stopped = mReplaying;
        mReplaying = false;
        print("stopReplay -> " + stopped);
        return stopped;
    }

    @Override
    public int setRawData(byte[] data) {
        print("setRawData " + HexFormat.of().formatHex(data) + " -> " + data.length);
        return data.length;
    }

    @Override
    public int stopGpsListening() {
        print("stopGpsListening -> 0");
        return 0;
    }

    @Override
    public boolean startDltLogging() {
        boolean started = !mDltLogging;
        mDltLogging = true;
        print("startDltLogging -> " + started);
        return started;
    }

    @Override
    public boolean stopDltLogging() {
        boolean stopped = mDltLogging;
        mDltLogging = false;
        print("stopDltLogging -> " + stopped);
        return stopped;
    }

    /** gnss location LAT LON | accuracy EHPE | raw HEX | sv SVID… */
    void fromHal(String[] args) throws RemoteException {
        // Events that arrive before setCommonLocationListener, or after removal, are printed and
        // dropped rather than thrown.
        if (mListener == null) {
            print("no listener");
            return;
        }
        switch (args[0]) {
            case "location": {
                HalCommonGnssLocation location = new HalCommonGnssLocation();
                location.latitude = Double.parseDouble(args[1]);
                location.longitude = Double.parseDouble(args[2]);
                location.time = System.currentTimeMillis();
                mListener.onGnssLocationChanged(location);
                break;
            }
            case "accuracy": {
                HalCommonGnssFixAccuracyError error = new HalCommonGnssFixAccuracyError();
                error.ehpe = Float.parseFloat(args[1]);
                mListener.onFixAccuracyErrorReceived(error);
                break;
            }
            case "raw": {
                byte[] data = HexFormat.of().parseHex(args.length > 1 ? args[1] : "");
                mListener.onRawDataReceived(data, data.length);
                break;
            }
            case "sv": {
                List<HalCommonGnssSvStatusExt> statuses = new ArrayList<>();
                for (int i = 1; i < args.length; i++) {
                    HalCommonGnssSvStatusExt status = new HalCommonGnssSvStatusExt();
                    status.svid = Integer.parseInt(args[i]);
                    status.usedInFix = true;
                    statuses.add(status);
                }
                mListener.onSvStatusExtChanged(statuses);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown gnss event: " + args[0]);
        }
    }
}
