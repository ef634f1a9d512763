package com.apptimize;

/** The kind of a tracked user event. */
public enum EventType {
    CUSTOM, SILENT, UNCOUNTED, COMPOSITE, COMPOSITE_DETAIL;

    /** The prefix of this kind's metric names; empty for every kind. */
    public String getV3Prefix() {
        // Every kind returns "", so metric names carry no prefix from here.
        return "";
    }
}
