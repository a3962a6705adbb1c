/*
 * Stand-in for the update (msync) service's event messages (outside code): the result of an event,
 * a unit or a target. UNRECOGNIZED stands for a result this client does not know.
 */
package com.drarilix.msync;

public enum EventResultType {
    SUCCESS,
    UNKNOWN_ERROR,
    UNRECOGNIZED
}
