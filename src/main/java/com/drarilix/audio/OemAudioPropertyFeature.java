/*
 * Keeps a process-wide table of feature values and notifies registered callbacks when a value
 * changes. The nested AdasWarningSupport derives one such value from vehicle properties cached by
 * OemAudioPropertyManager. When a watched property changes, the manager calls its listener, which
 * computes a result and passes it to setFeatureValue, and that forwards it to every callback.
 * Creating the singleton constructs an AdasWarningSupport. Loading that class runs its static
 * block, which seeds the manager's property ids, and this must happen before the manager
 * subscribes to those ids.
 */
package com.drarilix.audio;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OemAudioPropertyFeature {
    /**
     * Keyed by the feature class's simple name; static, so every caller shares one table.
     */
    private static Map<String, Integer> mFeatureContainer = new HashMap<>();
    private static List<OemAudioPropertyManager.OemAudioPropertyFeatureCallback> mFeatureCallbacks = new ArrayList<>();
    private static OemAudioPropertyFeature instance;

    /**
     * The new object is not stored here; the listener it registers in the manager's static map
     * holds a reference to it, so it stays reachable.
     */
    private OemAudioPropertyFeature() {
        new AdasWarningSupport();
    }

    public static synchronized OemAudioPropertyFeature getInstance() {
        if (instance == null) {
            instance = new OemAudioPropertyFeature();
        }
        return instance;
    }

    /**
     * Callbacks run on the caller's thread while this object's lock is held; for
     * AdasWarningSupport that is the manager's handler thread.
     */
    public synchronized void setFeatureValue(String featureClassName, int value) {
        mFeatureContainer.putIfAbsent(featureClassName, null);
        if (mFeatureContainer.get(featureClassName) != Integer.valueOf(value)) {
            mFeatureContainer.put(featureClassName, value);
            for(OemAudioPropertyManager.OemAudioPropertyFeatureCallback callback : mFeatureCallbacks) {
                callback.onAudioPropertyFeatureReceive(featureClassName, value);
            }
        }
    }

    /**
     * A new callback immediately receives every feature already stored, so it sees values
     * published before it registered.
     */
    public synchronized void registerOemAudioPropertyFeatureCallback(OemAudioPropertyManager.OemAudioPropertyFeatureCallback callback) {
        mFeatureCallbacks.add(callback);
        for (String featureClassName : mFeatureContainer.keySet()) {
            callback.onAudioPropertyFeatureReceive(featureClassName, mFeatureContainer.get(featureClassName));
        }
    }

    public synchronized void unregisterOemAudioPropertyFeatureCallback(OemAudioPropertyManager.OemAudioPropertyFeatureCallback callback) {
        mFeatureCallbacks.remove(callback);
    }

    public synchronized void dump(PrintWriter pw) {
        pw.println("OemAudioPropertyFeature:");
        pw.println("mFeatureContainer:");
        for (Map.Entry<String, Integer> entry : mFeatureContainer.entrySet()) {
            pw.println(" Feature: " + entry.getKey() + ", Value: " + entry.getValue());
        }
    }

    /**
     * Reports whether ADAS warning sounds are supported, computed from seven cached vehicle
     * properties.
     */
    public static class AdasWarningSupport {
        public static final int VALUE_UNSUPPORTED = 0;
        public static final int VALUE_SUPPORTED = 1;
        /**
         * Returned while at least one watched property has no cached value yet.
         */
        public static final int VALUE_UNVALID = -1;
    
        /**
         * Last published result; starting at -1 lets the first valid result, 0 or 1, always differ
         * and be published.
         */
        public int isSupport = VALUE_UNVALID;

        /**
         * The static block runs once, on first use of the class and before any constructor;
         * putPropertyList adds these ids to the manager so its init subscribes to them.
         */
        private static List<Integer> favoritePropertyList = new ArrayList<>();
        static {
            favoritePropertyList.add(557842549); // FCA_ONOFFEQUIPSTA
            favoritePropertyList.add(557842567); // BCA_ONOFFEQUIPSTA
            favoritePropertyList.add(557842568); // BCW_ONOFFEQUIPSTA
            favoritePropertyList.add(557842547); // FCA_FRONOFFEQUIPSTA
            favoritePropertyList.add(557843726); // BCA_ONOFFEQUIP2STA
            favoritePropertyList.add(557842487); // CLU_ADASWARNSNDSTAT
            favoritePropertyList.add(557842485); // AMP_SUPPORTWRNPROMPTMODE
            OemAudioPropertyManager.putPropertyList(favoritePropertyList);
        }


        public AdasWarningSupport () {
            // If the car property service is already connected, addListener calls the listener at
            // once, so support is computed from values already cached.
            OemAudioPropertyManager.addListener(mListener, favoritePropertyList);
        }

        /**
         * Returns false until the manager has cached a value for every listed id, which happens
         * only through change events.
         */
        private boolean initCheck() {
            for (int propertyId : favoritePropertyList) {
                if (OemAudioPropertyManager.getPropertyValue(propertyId) == null) {
                    return false;
                }
            }
            return true;
        }

        public int getAdasWarningSupport() {

            // case #1: amp type 2
            // AMP_SUPPORTWRNPROMPTMODE = 2 인 경우 ADAS 지원경보 ON

            // case #2: 그 외 amp type
            // CLU_ADASWARNSNDSTAT = 1 or 2 인 경우 ADAS 지원경보 ON

            if (initCheck() == false) {
                return VALUE_UNVALID;
            }

            // initCheck has already confirmed that every value is non-null, so unboxing to int
            // here cannot hit a null.
            int FCA_ONOFFEQUIPSTA = OemAudioPropertyManager.getPropertyValue(557842549);
            int BCA_ONOFFEQUIPSTA = OemAudioPropertyManager.getPropertyValue(557842567);
            int BCW_ONOFFEQUIPSTA = OemAudioPropertyManager.getPropertyValue(557842568);
            int FCA_FRONOFFEQUIPSTA = OemAudioPropertyManager.getPropertyValue(557842547);
            int BCA_ONOFFEQUIP2STA = OemAudioPropertyManager.getPropertyValue(557843726);
            int CLU_ADASWARNSNDSTAT = OemAudioPropertyManager.getPropertyValue(557842487);
            int AMP_SUPPORTWRNPROMPTMODE = OemAudioPropertyManager.getPropertyValue(557842485);
    
            // Support requires at least one equipment status in its accepted range, then a check
            // that depends on amp type. For example, FCA_ONOFFEQUIPSTA=2 with a non-external amp
            // and CLU_ADASWARNSNDSTAT=1 gives SUPPORTED, while an external amp with
            // AMP_SUPPORTWRNPROMPTMODE=1 gives UNSUPPORTED.
            if ((FCA_ONOFFEQUIPSTA == 1
                    || FCA_ONOFFEQUIPSTA == 2
                    || FCA_ONOFFEQUIPSTA == 3
                    || BCA_ONOFFEQUIPSTA == 1
                    || BCA_ONOFFEQUIPSTA == 2
                    || BCA_ONOFFEQUIPSTA == 3
                    || BCW_ONOFFEQUIPSTA == 1
                    || BCW_ONOFFEQUIPSTA == 2
                    || FCA_FRONOFFEQUIPSTA == 1
                    || FCA_FRONOFFEQUIPSTA == 2
                    || BCA_ONOFFEQUIP2STA == 1
                    || BCA_ONOFFEQUIP2STA == 2)) {
                // An external amp is judged only by AMP_SUPPORTWRNPROMPTMODE; any other amp type
                // is judged only by CLU_ADASWARNSNDSTAT.
                if (OemAudioService.OemAudioServiceParameter.getInstance().getAmpType()
                        == OemAudioService.OemAudioServiceParameter.AMP_TYPE_EXTERNAL) {
                    if (AMP_SUPPORTWRNPROMPTMODE == 2) {
                        return VALUE_SUPPORTED;
                    }
                } else {
                    if (CLU_ADASWARNSNDSTAT == 1
                            || CLU_ADASWARNSNDSTAT == 2) {
                        return VALUE_SUPPORTED;
                    }
                }
            }
            return VALUE_UNSUPPORTED;
        }

        private OemAudioPropertyManager.OemAudioPropertyChangeListener mListener = new OemAudioPropertyManager.OemAudioPropertyChangeListener(){
            @Override
            public void onChangeEventClient() {
                // Runs on the manager's handler thread for change events, or on the caller's
                // thread when addListener fires right after registration.
                int result = getAdasWarningSupport();
                // Invalid results are ignored, so isSupport keeps its last value, and only an
                // actual change reaches setFeatureValue.
                if (result != VALUE_UNVALID) {
                    if (isSupport != result) {
                        isSupport = result;
                        OemAudioPropertyFeature.getInstance().setFeatureValue(AdasWarningSupport.class.getSimpleName(), isSupport);
                    }
                }
            }
        };
    }
}
