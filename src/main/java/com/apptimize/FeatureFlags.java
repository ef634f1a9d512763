/*
 * A global, mutable extended-tracking switch, read through isExtendedTrackingEnabled and false
 * until assigned.
 */
package com.apptimize;

public class FeatureFlags {
    public static boolean extendedTracking;

    public static boolean isExtendedTrackingEnabled() {
        return extendedTracking;
    }
}
