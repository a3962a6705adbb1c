/*
 * Stand-in for the update (msync) service's event messages (outside code): who owns an update.
 * UNRECOGNIZED stands for an owner this client does not know.
 */
package com.drarilix.msync;

public enum UpdateOwnerType {
    OTA,
    USB,
    UNRECOGNIZED
}
