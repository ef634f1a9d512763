package com.apptimize;

class NativeSdkCallback {
    final ApptimizeExperimentManager outer;

    NativeSdkCallback(ApptimizeExperimentManager outer) {
        this.outer = outer;
    }
}
