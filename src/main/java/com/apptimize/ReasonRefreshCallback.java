/*
 * A RefreshCallback that also carries a reason string; its run keeps the parent's empty body.
 */
package com.apptimize;

class ReasonRefreshCallback extends RefreshCallback {
    final String reason;

    ReasonRefreshCallback(ApptimizeExperimentManager manager, String reason) {
        super(manager);
        this.reason = reason;
    }
}
