/*
 * Carries a metric name and value; when run, wraps itself in a RecordMetricTask and runs it
 * through TaskDispatcher.runSync, where the metric is recorded.
 */
package com.apptimize;

final class QueueMetricTask extends CompletionCallback {

    final String metricName;
    final double value;

    QueueMetricTask(String metricName, double value) {
        this.metricName = metricName;
        this.value = value;
    }

    @Override
    public void run() {
        TaskDispatcher.runSync(new RecordMetricTask(this));
    }
}
