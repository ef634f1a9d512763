package com.apptimize;

class ExperimentRunNotifyTask extends CompletionCallback {

    final ApptimizeExperimentManager outer;
    final Apptimize.OnExperimentRunListener onExperimentRunListenerCopy;
    final TrackedItem abVariant;
    final boolean firstRun;


    ExperimentRunNotifyTask(ApptimizeExperimentManager apptimizeExperiment, Apptimize.OnExperimentRunListener onExperimentRunListenerCopy, TrackedItem abVariant, boolean firstRun) {
        this.outer = apptimizeExperiment;
        this.onExperimentRunListenerCopy = onExperimentRunListenerCopy;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        onExperimentRunListenerCopy.onExperimentRun(abVariant.getTestName(), abVariant.getVariantName(), firstRun);
    }
}
