/*
 * Stand-in for the update (msync) service's event messages (outside code): the status of an
 * update, unit by unit and target by target.
 */
package com.drarilix.msync;

import java.util.List;

public class EventUpdateStatus {
    private final List<Unit> mUnits;

    public EventUpdateStatus(List<Unit> units) {
        mUnits = units;
    }

    public List<Unit> getUnitsList() {
        return mUnits;
    }

    public static class Unit {
        private final String mName;
        private final EventStatusType mStatus;
        private final List<Target> mTargets;

        public Unit(String name, EventStatusType status, List<Target> targets) {
            mName = name;
            mStatus = status;
            mTargets = targets;
        }

        public String getName() {
            return mName;
        }

        public EventStatusType getStatus() {
            return mStatus;
        }

        public List<Target> getTargetsList() {
            return mTargets;
        }
    }

    public static class Target {
        private final String mName;
        private final EventStatusType mStatus;
        private final EventResultType mResult;

        public Target(String name, EventStatusType status, EventResultType result) {
            mName = name;
            mStatus = status;
            mResult = result;
        }

        public String getName() {
            return mName;
        }

        public EventStatusType getStatus() {
            return mStatus;
        }

        public EventResultType getResult() {
            return mResult;
        }
    }
}
