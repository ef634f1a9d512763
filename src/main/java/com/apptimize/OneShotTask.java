package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// A task run once on the scheduler after the given delay
public class OneShotTask {
    private final ScheduledFuture<?> future;

    OneShotTask(ScheduledExecutorService executor, CompletionCallback task, Long milliseconds) {
        // Scheduling happens on construction. milliseconds is unboxed, so a null throws
        // NullPointerException.
        future = executor.schedule(task, milliseconds, TimeUnit.MILLISECONDS);
    }

    public void cancel() {
        // false means a run already under way is not interrupted. Cancelling after the task ran
        // has no effect.
        future.cancel(false);
    }
}
