/*
 * Stand-in for the update (msync) service's event messages (outside code): the status of a unit
 * or target. UNRECOGNIZED stands for a status this client does not know.
 */
package com.drarilix.msync;

public enum EventStatusType {
    DOWNLOADING,
    FINISHED_DOWNLOAD,
    EXTRACTING_PACKAGE,
    EXTRACTED_PACKAGE,
    UPDATING,
    FINISHED_UPDATE,
    ACTIVATING,
    FINISHED_ACTIVATE,
    ROLLING_BACK,
    ROLLED_BACK,
    UNRECOGNIZED
}
