/*
 * Carries one metric name and value and, when run, hands itself to a DirectMetricRecordTask queued
 * through TaskDispatcher.enqueue, not runSync as QueueMetricTask uses.
 */
package com.apptimize;

final class DirectMetricTask extends CompletionCallback {

    final String metricName;
    final double value;

    DirectMetricTask(String metricName, double value) {
        this.metricName = metricName;
        this.value = value;
    }

    @Override
    public void run() {
        TaskDispatcher.enqueue(new DirectMetricRecordTask(this));
    }

}
