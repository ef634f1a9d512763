package com.apptimize;

class RecordMetricTask extends CompletionCallback {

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
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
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
        } while (index < chars.length);
        return new String(chars).intern();
    }

    @Override
    public void run() {

        if ((Apptimize.status != null) &&
                Apptimize.status.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.tag,
                        MESSAGES[1]))
            return;

        if (Apptimize.core == null) {
            Log.warningTagged(Apptimize.tag, MESSAGES[0]);
            return;
        }

        if (metricTask.metricName == null) {
            Log.warningTagged(Apptimize.tag, MESSAGES[2]);
            return;
        }

        Apptimize.core.recordMetric(metricTask.metricName, metricTask.value);

    }
}
