/*
 * Keeps a reference to the experiment manager it was made for and declares nothing else.
 */
package com.apptimize;

class NativeSdkCallback {
    final ApptimizeExperimentManager manager;

    NativeSdkCallback(ApptimizeExperimentManager manager) {
        this.manager = manager;
    }
}
