/*
 * Turns sync-service event messages into read-only value objects. getFetchPackageInfo copies each
 * package unit from an EventFetchPackage and maps its service result code through UpdateClient.
 * getUpdateStatusInfo walks each unit of an EventUpdateStatus and each target inside it, mapping
 * statuses through convertServiceEventStatus and result codes through UpdateClient. The only
 * shared state is the log tag given at construction, which both methods use for debug and error
 * logging.
 */
package drarilix.update;

import android.util.Log;

import com.drarilix.msync.EventFetchPackage;
import com.drarilix.msync.EventStatusType;
import com.drarilix.msync.EventUpdateStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The constructor is protected, so instances come from subclasses or the same package; the nested
 * value types have private constructors, so only this class can build them.
 */
public class UpdateEventAttributes {
	/**
	 * Event Status Code
	 */
	public enum ServiceEventStatus {

		/** RESOURCE IS BEING DOWNLOADED */
		DOWNLOADING,
		/** RESOURCE IS DOWNLOADED. */
		FINISHED_DOWNLOAD,
		/** RESOURCE IS BEING EXTRACTED. */
		EXTRACTING_PACKAGE,
		/** RESOURCE IS EXTRACTED. */
		EXTRACTED_PACKAGE,
		/** RESOURCE IS BEING UPDATED. */
		UPDATING,
		/** RESOURCE IS UPDATED. */
		FINISHED_UPDATE,
		/** RESOURCE IS BEING ACTIVATED. */
		ACTIVATING,
		/** RESOURCE IS ACTIVATED. */
		FINISHED_ACTIVATE,
		/** RESOURCE IS BEING ROLLED BACK. */
		ROLLING_BACK,
		/** RESOURCE IS ROLLED BACK. */
		ROLLED_BACK,
		/** UNKNOWN */
		UNKNOWN

	}

    /**
     * A non-static inner class, so each instance keeps a reference to the UpdateEventAttributes
     * that created it; every field is final and set once from one EventFetchPackage.Unit.
     */
    public class FetchPackageUnit {
        public final String name;
        public final String vehicle_version;
        public final String target_version;
        public final String display;
        public final UpdateClient.ResultCode result;

        private FetchPackageUnit(String name, String vehicle_version, String target_version,
                String display, UpdateClient.ResultCode result) {
            this.name = name;
            this.vehicle_version = vehicle_version;
            this.target_version = target_version;
            this.display = display;
            this.result = result;
        }
    }

    /**
     * Also a non-static inner class; it holds the event-wide result and owner plus the per-unit
     * entries built in getFetchPackageInfo.
     */
    public class FetchPackageInfo {
        public final UpdateClient.ResultCode result;
        public final UpdateClient.UpdateOwner update_owner;
        private final List<FetchPackageUnit> mUnits;

        private FetchPackageInfo(UpdateClient.ResultCode result, UpdateClient.UpdateOwner updateOwner, List<FetchPackageUnit> units) {
            this.result = result;
            this.update_owner = updateOwner;
            this.mUnits = units;
        }

        /**
         * Returns an unmodifiable view over mUnits rather than a copy, so callers can read the
         * units but cannot add or remove any.
         */
        public List<FetchPackageUnit> getUnits() {
            return Collections.unmodifiableList(mUnits);
        }
    }

    public static class UpdateStatusTarget {
        public final String target_name;
        public final ServiceEventStatus status;
        public final UpdateClient.ResultCode result;

        private UpdateStatusTarget(String targetName, ServiceEventStatus status, UpdateClient.ResultCode result) {
            this.target_name = targetName;
            this.status = status;
            this.result = result;
        }
    }
	
	/**
	 * Wrapper class of UpdateStatus Info
	 */
	public static class UpdateStatusInfo {
        public final String unit_name;
		public final ServiceEventStatus status;

        /**
         * Filled with all of the unit's targets before the unit itself is built; getTargets
         * exposes it only as an unmodifiable view.
         */
        private final List<UpdateStatusTarget> mTargets;

        private UpdateStatusInfo(String unitName, ServiceEventStatus status,
                                 List<UpdateStatusTarget> targets) {
            this.unit_name = unitName;
            this.status = status;
            this.mTargets = targets;
        }

        public List<UpdateStatusTarget> getTargets() {
            return Collections.unmodifiableList(mTargets);
        }
    }

	private final String mTag;

    protected UpdateEventAttributes(String tag) {
        mTag = tag;
    }

    /**
     * Builds one FetchPackageUnit per event unit, in the event's order, then wraps them with the
     * converted event-level result and owner; an event with no units yields an info object with an
     * empty list.
     */
    protected FetchPackageInfo getFetchPackageInfo(EventFetchPackage fetchPackage) {
        Log.d(mTag, "FetchPackage Event:");
        Log.d(mTag, "result=" + fetchPackage.getResult() + ", owner=" + fetchPackage.getOwner());

        ArrayList<FetchPackageUnit> unitList = new ArrayList<>();
        for (EventFetchPackage.Unit unitEvent : fetchPackage.getUnitsList()) {
            Log.d(mTag, "\tUnit: " + unitEvent.getName() +
                    ", InstalledVersion: " + unitEvent.getVehicleVersion() +
                    ", UpdatableVersion: " + unitEvent.getTargetVersion() +
                    ", Display: " + unitEvent.getDisplay() +
                    ", Result: " + unitEvent.getResult());

            // A unit whose result code cannot be mapped is still kept, with UNKNOWN_ERROR as its
            // result, so one bad code never drops a unit from the list.
            UpdateClient.ResultCode resultCode = UpdateClient.convertServiceResultCode(unitEvent.getResult());
            if (resultCode == null) {
                Log.e(mTag, "Cannot convert result code from FetchPackage event");
                resultCode = UpdateClient.ResultCode.UNKNOWN_ERROR;
            }

            FetchPackageUnit unit = new FetchPackageUnit(unitEvent.getName(),
                    unitEvent.getVehicleVersion(), unitEvent.getTargetVersion(),
                    unitEvent.getDisplay(), resultCode);
            unitList.add(unit);
        }

        // Unlike the per-unit results, the event-level result and owner are passed on exactly as
        // the UpdateClient converters return them, with no fallback value.
        return new FetchPackageInfo(
                UpdateClient.convertServiceResultCode(fetchPackage.getResult()),
                UpdateClient.convertUpdateOwner(fetchPackage.getOwner()),
                unitList);
    }

    /**
     * Returns one UpdateStatusInfo per unit, but stops at the first target status, target result
     * or unit status that cannot be converted and returns only the units finished so far. For
     * example, with three units where the second unit's first target has an unconvertible status,
     * the result holds only the first unit.
     */
    protected List<UpdateStatusInfo> getUpdateStatusInfo(EventUpdateStatus status) {
        ArrayList<UpdateStatusInfo> statusInfoList = new ArrayList<>();

        ServiceEventStatus unitStatus;
        Log.d(mTag, "UpdateStatus Event:");
        for (EventUpdateStatus.Unit unit : status.getUnitsList()) {
            Log.d(mTag, "unit=" + unit.getName() + ", status=" + unit.getStatus());

            ArrayList<UpdateStatusTarget> statusTargetList = new ArrayList<>();
            for (EventUpdateStatus.Target target : unit.getTargetsList()) {
                Log.d(mTag, "target=" + target.getName() + ", status=" + target.getStatus() +
                        ", result: " + target.getResult());

                ServiceEventStatus targetStatus = convertServiceEventStatus(target.getStatus());
				if (targetStatus == null) {
                    Log.e(mTag, "Cannot convert status of target event for UpdateStatusInfo.");
                    // Returning here drops the current unit and any targets already collected for
                    // it; earlier units stay in the returned list.
                    return statusInfoList;
				}

                UpdateClient.ResultCode targetResult = UpdateClient.convertServiceResultCode(target.getResult());
                if (targetResult == null) {
                    Log.e(mTag, "Cannot convert ResultCode for UpdateStatusInfo.");
                    return statusInfoList;
                }

                if (statusTargetList.add(new UpdateStatusTarget(target.getName(), targetStatus, targetResult)) == false) {
                    Log.e(mTag, "Failed to add list, name : " + target.getName());
                }
            }

            // The unit's own status is converted only after all its targets, so a bad unit status
            // discards targets that converted successfully.
            unitStatus = convertServiceEventStatus(unit.getStatus());
			if (unitStatus == null) {
                Log.e(mTag, "Cannot convert status of unit event for UpdateStatusInfo.");
				return statusInfoList;
			}

            if (statusInfoList.add(new UpdateStatusInfo(unit.getName(), unitStatus, statusTargetList)) == false) {
                Log.e(mTag, "Failed to add list, name : " + unit.getName());
            }
        }
        return statusInfoList;
    }

	/**
	 * Maps the ten known service statuses one to one onto ServiceEventStatus; it never yields
	 * ServiceEventStatus.UNKNOWN and returns null instead, which both callers treat as a reason to
	 * stop.
	 */
	private static ServiceEventStatus convertServiceEventStatus(EventStatusType in) {
		// Switching on a null enum throws NullPointerException in Java, so a null status never
		// reaches the default branch.
		switch (in) {
			case DOWNLOADING:
				return ServiceEventStatus.DOWNLOADING;
			case FINISHED_DOWNLOAD:
				return ServiceEventStatus.FINISHED_DOWNLOAD;
			case EXTRACTING_PACKAGE:
				return ServiceEventStatus.EXTRACTING_PACKAGE;
			case EXTRACTED_PACKAGE:
				return ServiceEventStatus.EXTRACTED_PACKAGE;
			case UPDATING:
				return ServiceEventStatus.UPDATING;
			case FINISHED_UPDATE:
				return ServiceEventStatus.FINISHED_UPDATE;
			case ACTIVATING:
				return ServiceEventStatus.ACTIVATING;
			case FINISHED_ACTIVATE:
				return ServiceEventStatus.FINISHED_ACTIVATE;
			case ROLLING_BACK:
				return ServiceEventStatus.ROLLING_BACK;
			case ROLLED_BACK:
				return ServiceEventStatus.ROLLED_BACK;
			// Any other EventStatusType value lands here; the log uses UpdateClient's simple name
			// as its tag because this static method has no access to mTag.
			default:
				Log.e(UpdateClient.class.getSimpleName(), "Failed to convert ServiceEventStatus from " + in);
				return null;
		}
	}
}
