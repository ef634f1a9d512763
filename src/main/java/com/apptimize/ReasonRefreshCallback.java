package com.apptimize;

class ReasonRefreshCallback extends RefreshCallback {
    final String reason;

    ReasonRefreshCallback(ApptimizeExperimentManager outer, String reason) {
        super(outer);
        this.reason = reason;
    }
}
