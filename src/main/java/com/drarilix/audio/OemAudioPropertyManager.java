/*
 * Caches integer vehicle property values in a static map and notifies listeners that registered
 * interest in particular property ids. First call getInstance(context). Its constructor creates
 * OemAudioPropertyFeature, whose AdasWarningSupport seeds the ids to watch. Then call
 * setCarPropertyManager, which subscribes to every seeded id. Change events are handled on a
 * dedicated handler thread, where the cache is updated and the matching listeners are called. The
 * class also forwards feature-callback registration and dump output to OemAudioPropertyFeature.
 */
package com.drarilix.audio;

import android.car.hardware.CarPropertyValue;
import android.car.hardware.property.CarPropertyManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import drarilix.car.VendorPbvVehiclePropertyIds;

public class OemAudioPropertyManager {    
    private final String TAG = "OemAudioPropertyManager";

    public Context mContext;

    private CarPropertyManager mCarPropertyManager;

    /**
     * Keys are the ids to subscribe to; a value stays null until the first change event for that
     * id.
     */
    private static Map<Integer, Integer> mPropertyContainer = new HashMap<>();
    private static Map<OemAudioPropertyChangeListener, List<Integer>> mPropertyChangeListeners = new HashMap<>();
    /**
     * Set once by init; addListener reads it to decide whether to notify a new listener
     * immediately.
     */
    private static boolean isCarPropertyServiceConnected = false;

    public static void putPropertyList(List<Integer> propertyList) {
        for(Integer property : propertyList) {
            mPropertyContainer.putIfAbsent(property, null);
        }
    }

    /**
     * Ids must be seeded through putPropertyList before this call, because init subscribes only to
     * keys present at that moment.
     */
    public void setCarPropertyManager(CarPropertyManager carPropertyManager) {
        mCarPropertyManager = carPropertyManager;
        init();
    }

    private final Handler mHandler;
    private static OemAudioPropertyManager instance;
    private final OemAudioPropertyFeature mOemAudioPropertyFeature;

    private OemAudioPropertyManager(Context context) {
        Log.d(TAG, "OemAudioPropertyManager()");
        mContext = context;
        // A dedicated thread serializes all event handling off the binder thread that delivers
        // property events.
        HandlerThread handlerThread = new HandlerThread("OemAudioPropertyThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mOemAudioPropertyFeature = OemAudioPropertyFeature.getInstance();
    }

    public static synchronized OemAudioPropertyManager getInstance(Context context) {
        if (instance == null) {
            instance = new OemAudioPropertyManager(context);
        }
        return instance;
    }

    /**
     * Throws until getInstance(Context) has created the instance.
     */
    public static synchronized OemAudioPropertyManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Instance not yet created.");
        }
        return instance;
    }

    private void init() {
        isCarPropertyServiceConnected = true;

        // initial loading
        for (int propertyId : mPropertyContainer.keySet()) {
            // Subscribes at a 5.0F update rate. The value read for the log uses area 0 and is not
            // cached; only change events fill the container.
            mCarPropertyManager.registerCallback(mCarPropertyEventCallback, propertyId, 5.0F);
            Log.d(TAG, "Initial loading. propertyId:" + propertyId + ", value:" + mCarPropertyManager.getIntProperty(propertyId, 0/*int areaId*/));
        }
    }

    /**
     * Returns null both for an id that was never seeded and for one with no event received yet.
     */
    public static Integer getPropertyValue(int propertyId) {
        return mPropertyContainer.get(propertyId);
    }
    
    public static void setPropertyValue(int propertyId, int value) {
        mPropertyContainer.put(propertyId, value);
    }


    private CarPropertyManager.CarPropertyEventCallback mCarPropertyEventCallback = new CarPropertyManager.CarPropertyEventCallback() {
        @Override
        public void onChangeEvent(CarPropertyValue value){
            // Posting keeps cache writes and listener calls in arrival order on a single thread.
            mHandler.post(() -> {
                Log.d(TAG, "Receive property change. propertyId:" + value.getPropertyId() + ", value:" + value.getValue());
                if (getPropertyValue(value.getPropertyId()) != (Integer) value.getValue()) {
                    setPropertyValue(value.getPropertyId(), (Integer) value.getValue());

                    // The break makes each listener be called at most once per event, even if its
                    // list repeats the id.
                    for (OemAudioPropertyChangeListener listener : mPropertyChangeListeners.keySet()) {
                        for (int property : mPropertyChangeListeners.get(listener)) {
                            if (property == value.getPropertyId()) {
                                listener.onChangeEventClient();
                                break;
                            }
                        }
                    }
                }
            });
        }
    
        @Override
        public void onErrorEvent(int propertyId, int zone){
        }
    };

    public static abstract class OemAudioPropertyChangeListener {
        public void onChangeEventClient() {
        }
    }

    /**
     * Registering the same listener again replaces its id list rather than adding a second entry.
     */
    public static void addListener(OemAudioPropertyChangeListener listener, List<Integer> favoritePropertyList) {
        mPropertyChangeListeners.put(listener, favoritePropertyList);
        if (isCarPropertyServiceConnected) {
            listener.onChangeEventClient();
        }
    }

    // property feature
    public void registerOemAudioPropertyFeatureCallback(OemAudioPropertyFeatureCallback callback) {
        mOemAudioPropertyFeature.registerOemAudioPropertyFeatureCallback(callback);
    }

    public void unregisterOemAudioPropertyFeatureCallback(OemAudioPropertyFeatureCallback callback) {
        mOemAudioPropertyFeature.unregisterOemAudioPropertyFeatureCallback(callback);
    }

    public static abstract class OemAudioPropertyFeatureCallback {
        public void onAudioPropertyFeatureReceive(String featureClassName, int value) {   
        }
    }


    public void dump(PrintWriter writer) {
        writer.println("OemAudioPropertyManager:");
        writer.println("mPropertyContainer:");
        for (Map.Entry<Integer, Integer> entry : mPropertyContainer.entrySet()) {
            // VendorPbvVehiclePropertyIds.toString supplies a readable name next to each numeric
            // id.
            writer.println(" Property: " + VendorPbvVehiclePropertyIds.toString(entry.getKey()) + "(" + entry.getKey() + "), Value: " + entry.getValue());
        }

        mOemAudioPropertyFeature.dump(writer);
    }

    /**
     * Throwing here keeps cloning from producing a second manager.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

}
