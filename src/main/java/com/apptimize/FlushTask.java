/*
 * Flushes the logger's logWriter while holding the writer's monitor, logs any failure locally,
 * then resets flushScheduled.
 */
package com.apptimize;

class FlushTask implements Runnable {
    final TraceLogger logger;

    FlushTask(TraceLogger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        synchronized (logger.logWriter) {
            try {
                logger.logWriter.flush();
            } catch (Exception e) {
                Logger.errorLocal(TraceLogger.TAG, e.getMessage(), e);
            }
            // This runs even when flush throws, since the catch covers every Exception.
            logger.flushScheduled = false;
        }
    }
}
