package drarilix.update;

import android.util.Log;

import com.drarilix.msync.EventResultType;
import com.drarilix.msync.UpdateOwnerType;

/**
 * Client of the update (msync) service: its result codes and update owners.
 */
public class UpdateClient {
    /**
     * Result Code
     */
    public enum ResultCode {
        SUCCESS,
        UNKNOWN_ERROR
    }

    /**
     * Owner of an update
     */
    public enum UpdateOwner {
        OTA,
        USB
    }

    /**
     * Gives null for a service code with no match.
     */
    static ResultCode convertServiceResultCode(EventResultType in) {
        switch (in) {
            case SUCCESS:
                return ResultCode.SUCCESS;
            case UNKNOWN_ERROR:
                return ResultCode.UNKNOWN_ERROR;
            default:
                Log.e(UpdateClient.class.getSimpleName(), "Failed to convert ResultCode from " + in);
                return null;
        }
    }

    /**
     * Gives null for a service owner with no match.
     */
    static UpdateOwner convertUpdateOwner(UpdateOwnerType in) {
        switch (in) {
            case OTA:
                return UpdateOwner.OTA;
            case USB:
                return UpdateOwner.USB;
            default:
                Log.e(UpdateClient.class.getSimpleName(), "Failed to convert UpdateOwner from " + in);
                return null;
        }
    }
}
