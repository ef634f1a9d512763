package com.apptimize;

final class ExperimentHolder extends CompletionCallback {
    final String experimentName;
    final String variationMethodName;

    ExperimentHolder(String experimentName, String variationMethodName) {
        this.experimentName = experimentName;
        this.variationMethodName = variationMethodName;
    }

    @Override
    public void run() {
        TaskDispatcher.runSync(new OverrideVariationTask(this));
    }
}
