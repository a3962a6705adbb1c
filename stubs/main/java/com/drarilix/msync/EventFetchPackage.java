/*
 * Stand-in for the update (msync) service's event messages (outside code): the packages fetched
 * for an update, unit by unit.
 */
package com.drarilix.msync;

import java.util.List;

public class EventFetchPackage {
    private final EventResultType mResult;
    private final UpdateOwnerType mOwner;
    private final List<Unit> mUnits;

    public EventFetchPackage(EventResultType result, UpdateOwnerType owner, List<Unit> units) {
        mResult = result;
        mOwner = owner;
        mUnits = units;
    }

    public EventResultType getResult() {
        return mResult;
    }

    public UpdateOwnerType getOwner() {
        return mOwner;
    }

    public List<Unit> getUnitsList() {
        return mUnits;
    }

    public static class Unit {
        private final String mName;
        private final String mVehicleVersion;
        private final String mTargetVersion;
        private final String mDisplay;
        private final EventResultType mResult;

        public Unit(String name, String vehicleVersion, String targetVersion, String display,
                EventResultType result) {
            mName = name;
            mVehicleVersion = vehicleVersion;
            mTargetVersion = targetVersion;
            mDisplay = display;
            mResult = result;
        }

        public String getName() {
            return mName;
        }

        public String getVehicleVersion() {
            return mVehicleVersion;
        }

        public String getTargetVersion() {
            return mTargetVersion;
        }

        public String getDisplay() {
            return mDisplay;
        }

        public EventResultType getResult() {
            return mResult;
        }
    }
}
