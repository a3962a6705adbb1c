/*
 * Host stand-in: the car service's vehicle properties (ICarProperty). A store of property values by
 * id and area: setProperty stores the value, prints it and tells the subscribers; getProperty
 * answers from the store; registerListener and unregisterListener keep the subscriptions that
 * CarPropertyManager makes. HeadUnit plays the vehicle's changes ("car prop ID VALUE").
 */
package host;

import android.car.hardware.CarPropertyConfig;
import android.car.hardware.CarPropertyValue;
import android.car.hardware.property.CarPropertyEvent;
import android.car.hardware.property.ICarProperty;
import android.car.hardware.property.ICarPropertyEventListener;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.car.internal.property.CarPropertyConfigList;
import com.android.car.internal.property.CarSubscription;
import com.android.car.internal.property.GetPropertyConfigListResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import drarilix.car.VendorPbvVehiclePropertyIds;

/**
 * Values are keyed by the pair of property id and area id, but subscriptions by property id alone,
 * so a change in any area reaches every subscriber of that property. Subscription rates and area
 * lists are not kept, and a listener is added at most once per property.
 */
class CarProperties extends ICarProperty.Default {
    private final Binder mBinder = new Binder();
    private final Map<List<Integer>, CarPropertyValue<?>> mValues = new HashMap<>();
    private final Map<Integer, List<ICarPropertyEventListener>> mSubscribers = new HashMap<>();

    CarProperties() {
        mBinder.attachInterface(this, ICarProperty.Stub.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    @Override
    public void registerListener(List<CarSubscription> subscriptions,
            ICarPropertyEventListener listener) {
        for (CarSubscription subscription : subscriptions) {
            List<ICarPropertyEventListener> listeners =
                    mSubscribers.computeIfAbsent(subscription.propertyId, id -> new ArrayList<>());
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /** Every property is known: an int, global, read and write, reported on change. */
    @Override
    public GetPropertyConfigListResult getPropertyConfigList(int[] propertyIds) {
        List<CarPropertyConfig> configs = new ArrayList<>();
        for (int propertyId : propertyIds) {
            configs.add(CarPropertyConfig.newBuilder(Integer.class, propertyId, 0).addArea(0)
                    .setAccess(CarPropertyConfig.VEHICLE_PROPERTY_ACCESS_READ_WRITE)
                    .setChangeMode(CarPropertyConfig.VEHICLE_PROPERTY_CHANGE_MODE_ONCHANGE)
                    .build());
        }
        GetPropertyConfigListResult result = new GetPropertyConfigListResult();
        result.carPropertyConfigList = new CarPropertyConfigList(configs);
        result.unsupportedPropIds = new int[0];
        result.missingPermissionPropIds = new int[0];
        return result;
    }

    @Override
    public int[] getSupportedNoReadPermPropIds(int[] propertyIds) {
        return new int[0];
    }

    @Override
    public void unregisterListener(int propertyId, ICarPropertyEventListener listener) {
        mSubscribers.getOrDefault(propertyId, new ArrayList<>()).remove(listener);
    }

    @Override
    public CarPropertyValue getProperty(int propertyId, int areaId) {
        // A pair that was never set or changed gives null.
        return mValues.get(List.of(propertyId, areaId));
    }

    /**
     * The listener argument is unused; the caller hears its own change only if it subscribed.
     */
    @Override
    public void setProperty(CarPropertyValue value, ICarPropertyEventListener listener)
            throws RemoteException {
        HeadUnit.println("car: set " + VendorPbvVehiclePropertyIds.toString(value.getPropertyId())
                + " area " + value.getAreaId() + " = " + (value.getValue() instanceof byte[] bytes
                        ? HexFormat.of().formatHex(bytes) : value.getValue()));
        change(value);
    }

    /** A value the vehicle reports or a service sets: stored, and told to the subscribers. */
    void change(CarPropertyValue<?> value) throws RemoteException {
        mValues.put(List.of(value.getPropertyId(), value.getAreaId()), value);
        for (ICarPropertyEventListener listener :
                mSubscribers.getOrDefault(value.getPropertyId(), List.of())) {
            listener.onEvent(List.of(new CarPropertyEvent(
                    CarPropertyEvent.PROPERTY_EVENT_PROPERTY_CHANGE, value)));
        }
    }
}
