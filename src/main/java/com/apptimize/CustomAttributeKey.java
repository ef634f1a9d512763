/*
 * An enum of eight attribute key kinds, from CUSTOM to NETWORK.
 */
package com.apptimize;

public enum CustomAttributeKey {
    CUSTOM, PLATFORM, CONTEXT, ENROLLMENT_COUNTS, CONFIGURATION, DEVICE, DERIVED, NETWORK
}
