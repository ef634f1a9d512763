/*
 * Records one metric from a QueueMetricTask through Apptimize.manager after three checks that can
 * stop it. A present call guard whose verbose log call returns true ends it silently. A missing
 * manager or a null metric name each log a warning and return.
 */
package com.apptimize;

class RecordMetricTask extends CompletionCallback {

    /**
     * Built once at class load through decode; run uses index 1 for the verbose log text and
     * indexes 0 and 2 for the missing-manager and missing-name warnings.
     */
    private static final String[] MESSAGES = {
            decode(""),
            decode(""),
            decode("")
    };

    final QueueMetricTask metricTask;

    RecordMetricTask(final QueueMetricTask metricTask) {
        this.metricTask = metricTask;
    }

    // Reverses the XOR mask applied to the string constants
    private static String decode(String encoded) {
        // Uses the same XOR scheme as the other decode methods, each char masked by this class's
        // own value for index % 5.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 104;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 74;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {

        if ((Apptimize.callGuard != null) &&
                Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag,
                        MESSAGES[1]))
            return;

        // Checked before the name, so when both are missing only the manager warning appears.
        if (Apptimize.manager == null) {
            Logger.warningTagged(Apptimize.logTag, MESSAGES[0]);
            return;
        }

        if (metricTask.metricName == null) {
            Logger.warningTagged(Apptimize.logTag, MESSAGES[2]);
            return;
        }

        // The value goes through unchanged; zero, negative and very large values are not
        // range-checked here.
        Apptimize.manager.recordMetric(metricTask.metricName, metricTask.value);

    }
}
