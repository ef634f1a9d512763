/*
 * Carries an experiment name and a variation method name. When run, it passes an
 * OverrideVariationTask built from itself to TaskDispatcher.runSync.
 */
package com.apptimize;

final class ForceVariationTask extends CompletionCallback {
    final String experimentName;
    final String variationMethodName;

    ForceVariationTask(String experimentName, String variationMethodName) {
        this.experimentName = experimentName;
        this.variationMethodName = variationMethodName;
    }

    @Override
    public void run() {
        TaskDispatcher.runSync(new OverrideVariationTask(this));
    }
}
