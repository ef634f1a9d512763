/*
 * Adds the task's value to its named metric through Apptimize.manager.
 */
package com.apptimize;

class DirectMetricRecordTask extends CompletionCallback {
    final DirectMetricTask metricTask;

    DirectMetricRecordTask(final DirectMetricTask metricTask) {
        this.metricTask = metricTask;
    }

    @Override
    public void run() {
        // Does nothing when the SDK can't be called or no metric name was given.
        if (!Apptimize.isCallable() || metricTask.metricName == null) {
            return;
        }

        Apptimize.manager.incrementMetric(metricTask.metricName, metricTask.value);
    }
}
