/*
 * Kinds of diagnostic events; getName returns the constant's declared name, such as "HANG".
 */
package com.apptimize;

public enum DiagnosticEventType {
    WARNING, MESSAGE, ERROR_DETAILS, D, HANG, CHECKSUM_ERROR, CHECKSUM_MISMATCH, ERROR, LOCK_FAILED, SAVE_ERROR,
    SERVICE_NOT_ENABLED, UNSUPPORTED_SWITCH_VIEW, STORE_FAILURE,
    PREVIOUS_ERROR, SDK_BYPASSED;

    public String getName() {
        return name();
    }
}
