/*
 * Subscribes to a fixed list of vehicle properties through CarPropertyManager and relays each
 * change to the power manager service; it also offers typed setters and getters. Setup is
 * asynchronous: the constructor queues one task on the given executor that picks the property
 * list, fetches CarPropertyManager and registers the shared callback. The constructor therefore
 * returns before that work is done. Change events and setters are both posted to the same
 * executor, while getters run directly on the caller's thread and need mCarPropertyManager to have
 * been assigned by the init task.
 */
package com.drarilix.power.manager;

import android.car.Car;
import android.car.hardware.CarPropertyValue;
import android.car.hardware.property.CarPropertyManager;
import android.util.Log;

import com.drarilix.power.DrarilixPowerConstants;
import com.drarilix.power.DrarilixPowerManagerService;
import com.drarilix.power.protocol.VehiclePropertyIds;

import java.util.concurrent.Executor;

/**
 * use CarProperty control for Power properties For PBV Product.
 */
public class OemCarPowerPropertyManager {
    private final static String TAG = OemCarPowerPropertyManager.class.getSimpleName();

    private DrarilixPowerManagerService mService;

    private Car mCar = null;
    private CarPropertyManager mCarPropertyManager;
    private Executor mExecutor;
    // OEM Type
    private int mOEM = -1;

    // CarProperty
    int[] mCarPowerProperties = new int[0];

    //for use PBV Product
    //CarProperty Definition For PBV Product
    private static final int[] PBV_CAR_PROPERTIES = new int[]{
            VehiclePropertyIds.ID_VENDOR_ACC_STATE,
            VehiclePropertyIds.ID_PRTC_PWR_AV_C,
            VehiclePropertyIds.ID_CAN_HU_WELCOMREADY,
            VehiclePropertyIds.ID_CAN_CLU_WELCOMSTARTREQ,
            VehiclePropertyIds.ID_PRTC_VEHICLE_HW_WIRE_DOOR_OPEN_STATUS_M,
            VehiclePropertyIds.ID_PRTC_PWR_ADM_SETTING_ON_OFF_C,
            VehiclePropertyIds.ID_PRTC_PWR_BATT_9V_STATUS_M,
            VehiclePropertyIds.ID_PRTC_PWR_STATE_M,
            VehiclePropertyIds.ID_CAN_RSPA_MODSTA_SMK
    };

    public OemCarPowerPropertyManager(DrarilixPowerManagerService service, Car car, Executor executor, int oem) {
        mService = service;
        mCar = car;
        mExecutor = executor;

        // OEM Type
        mOEM = oem;

        // The order inside this task matters: the property list must be chosen and
        // mCarPropertyManager fetched before registerPropertyEventCallback reads both.
        mExecutor.execute(() -> {
            Log.d(TAG, "OemCarPowerPropertyManager Init Process Start");
            initCarPowerProperty();

            mCarPropertyManager = (CarPropertyManager) mCar.getCarManager(Car.PROPERTY_SERVICE);

            registerPropertyEventCallback();
        });
        // Logged right after queueing the task, so it can appear before the init task has even
        // started.
        Log.d(TAG, "OemCarPowerPropertyManager Init Process End");
    }

    /**
     * use For PBV Product
     * Init. Process For CarProperty
     */
    private void initCarPowerProperty(){
        if(mOEM == DrarilixPowerConstants.MODEL_PBV){
            mCarPowerProperties = PBV_CAR_PROPERTIES.clone();
        }
    }

    /**
     * A single callback object is registered for every property id; each event identifies its
     * property through value.getPropertyId().
     */
    private final CarPropertyManager.CarPropertyEventCallback mPropertyEventCallback = new CarPropertyManager.CarPropertyEventCallback() {
        @Override
        public void onChangeEvent(CarPropertyValue value) {
            // Each change is re-posted to mExecutor, so the service handler runs on the same
            // executor as initialisation and the setters.
            mExecutor.execute(() -> handleCarPowerPropertyChange (value.getPropertyId(), value));
        }

        @Override
        public void onErrorEvent(int propertyId, int zone) {
            // Error events are only logged and are not forwarded to the service.
            Log.w(TAG, "onErrorEvent :: Could not handle " + propertyId + " change event in zone " + zone);
        }
    };

    private void registerPropertyEventCallback() {
        Log.d(TAG, "registerPropertyEventCallback Debugging "+ " mCarPowerProperties : " + mCarPowerProperties +
                 ", mCarPowerProperties.length : " + mCarPowerProperties.length);
        for (int i=0; i<mCarPowerProperties.length; i++) {
            int propertyId = mCarPowerProperties[i];
            Log.d(TAG, "registerPropertyEventCallback Debugging "+ " propertyId : " + propertyId );
            // A rate of 0 equals CarPropertyManager.SENSOR_RATE_ONCHANGE, so events arrive when a
            // value changes rather than at a fixed frequency.
            mCarPropertyManager.registerCallback(mPropertyEventCallback, propertyId, 0);
        }
    }

    private void unregisterPropertyEventCallback() {
        for (int i=0;  i< mCarPowerProperties.length; i++) {
            int propertyId = mCarPowerProperties[i];
            // This overload takes no property id and removes the shared callback from all
            // properties it was registered for. The loop's later passes only log each id.
            mCarPropertyManager.unregisterCallback(mPropertyEventCallback);
            Log.d(TAG, "unregisterPropertyEventCallback Debugging, propertyId : " + propertyId);
        }
    }

    public void setCarPowerProperty (int propertyId, int areaId, int val) {
        // Setters are fire-and-forget: they return before the write happens, and any
        // RuntimeException from CarPropertyManager is only logged on the executor.
        mExecutor.execute(() -> {
            try {
                mCarPropertyManager.setIntProperty(propertyId, areaId, val);
            } catch (RuntimeException e) {
                Log.w(TAG, "Error while setting Car property: ", e);
            }
        });
    }

    public void setCarPowerProperty (int propertyId, int areaId, float val) {
        mExecutor.execute(() -> {
            try {
                mCarPropertyManager.setFloatProperty(propertyId, areaId, val);
            } catch (RuntimeException e) {
                Log.w(TAG, "Error while setting Car property: ", e);
            }
        });
    }

    public void setCarPowerProperty (int propertyId, int areaId, boolean val) {
        mExecutor.execute(() -> {
            try {
                mCarPropertyManager.setBooleanProperty(propertyId, areaId, val);
            } catch (RuntimeException e) {
                Log.w(TAG, "Error while setting Car property: ", e);
            }
        });
    }

    /**
     * eClass must match the property's declared value type, as CarPropertyManager.setProperty
     * requires.
     */
    public <E> void setCarPowerProperty (Class<E> eClass, int propertyId, int areaId, E val) {
        mExecutor.execute(() -> {
            try {
                mCarPropertyManager.setProperty(eClass, propertyId, areaId, val);
            } catch (RuntimeException e) {
                Log.w(TAG, "Error while setting Car property: ", e);
            }
        });
    }

    /**
     * Getters are synchronous and catch nothing, so exceptions from CarPropertyManager reach the
     * caller. They also need the init task to have set mCarPropertyManager before they are called.
     */
    public int getIntCarPowerProperty (int propertyId, int areaId) {
        return mCarPropertyManager.getIntProperty(propertyId, areaId);
    }

    public float getFloatCarPowerProperty (int propertyId, int areaId) {
        return mCarPropertyManager.getFloatProperty(propertyId, areaId);
    }

    public boolean getBooleanCarPowerProperty (int propertyId, int areaId) {
        return mCarPropertyManager.getBooleanProperty(propertyId, areaId);
    }

    public CarPropertyValue getCarPowerProperty (int propertyId, int areaId) {
        return mCarPropertyManager.getProperty(propertyId, areaId);
    }

    private void handleCarPowerPropertyChange(int propertyId, CarPropertyValue value) {
        Log.d(TAG, "handleCarPowerPropertyChange, " + " propertyId : " + propertyId + ", value : " + value);

        // No filtering by property id happens here; every registered property change goes straight
        // to the service.
        mService.handleCarPowerPropertyChanged(propertyId, value);
    }
}
