/*
 * Host stand-in: the car service's power part (ICarPower). It keeps the car power state and tells
 * its listeners of each change that HeadUnit plays ("car power STATE"), and keeps the current power
 * policy: applyPowerPolicy and setPowerPolicyGroup are printed, and an applied policy, which here
 * turns on the components the services watch, is told to the policy listeners.
 */
package host;

import android.car.hardware.power.CarPowerManager;
import android.car.hardware.power.CarPowerPolicy;
import android.car.hardware.power.CarPowerPolicyFilter;
import android.car.hardware.power.ICarPower;
import android.car.hardware.power.ICarPowerPolicyListener;
import android.car.hardware.power.ICarPowerStateListener;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

class CarPower extends ICarPower.Default {
    private static final int[] COMPONENTS = {1, 2, 3, 4, 5, 10, 14, 16};

    private final Binder mBinder = new Binder();
    private final List<ICarPowerStateListener> mListeners = new ArrayList<>();
    private final List<ICarPowerPolicyListener> mPolicyListeners = new ArrayList<>();
    private int mState = CarPowerManager.STATE_ON;
    private CarPowerPolicy mPolicy =
            new CarPowerPolicy("system_power_policy_all_on", COMPONENTS, new int[0]);

    CarPower() {
        mBinder.attachInterface(this, ICarPower.Stub.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    @Override
    public void registerListener(ICarPowerStateListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void registerListenerWithCompletion(ICarPowerStateListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(ICarPowerStateListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public int getPowerState() {
        return mState;
    }

    @Override
    public CarPowerPolicy getCurrentPowerPolicy() {
        return mPolicy;
    }

    @Override
    public void applyPowerPolicy(String policyId) throws RemoteException {
        HeadUnit.println("car: applyPowerPolicy " + policyId);
        mPolicy = new CarPowerPolicy(policyId, COMPONENTS, new int[0]);
        for (ICarPowerPolicyListener listener : mPolicyListeners) {
            listener.onPolicyChanged(mPolicy, mPolicy);
        }
    }

    @Override
    public void setPowerPolicyGroup(String policyGroupId) {
        HeadUnit.println("car: setPowerPolicyGroup " + policyGroupId);
    }

    @Override
    public void addPowerPolicyListener(CarPowerPolicyFilter filter,
            ICarPowerPolicyListener listener) {
        mPolicyListeners.add(listener);
    }

    @Override
    public void removePowerPolicyListener(ICarPowerPolicyListener listener) {
        mPolicyListeners.remove(listener);
    }

    /** car power STATE: a CarPowerManager state, by name (ON, SUSPEND_ENTER …) or number. */
    void changeState(String state) throws Exception {
        mState = state.matches("\\d+") ? Integer.parseInt(state)
                : CarPowerManager.class.getField("STATE_" + state).getInt(null);
        for (ICarPowerStateListener listener : new ArrayList<>(mListeners)) {
            listener.onStateChanged(mState, 0);
        }
    }
}
