package com.apptimize;

/**
 * The periodic work of a started MessageQueue: delivers what it keeps.
 */
class TimerCallback extends CompletionCallback {
    final MessageQueueTimerTask task;

    TimerCallback(MessageQueueTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Delivers through the task's queue each time it runs.
        task.queue.deliver();
    }
}
