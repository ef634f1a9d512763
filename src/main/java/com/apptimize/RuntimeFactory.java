/*
 * Puts timer creation, wall-clock reads, task wrapping and executor submission behind overridable
 * instance methods. Callers get time and scheduling from one object, and both task wrappers share
 * ExecutorHolder.scheduler.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class RuntimeFactory {

    public Timer createTimer() {
        return new Timer();
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The boxed delay goes through as is, so what a null delay does depends on OneShotTask.
     */
    public OneShotTask createScheduledTask(CompletionCallback task, Long milliseconds) {
        return new OneShotTask(ExecutorHolder.scheduler, task, milliseconds);
    }

    public DelayedTask createTask(CompletionCallback task) {
        return new DelayedTask(ExecutorHolder.scheduler, task);
    }

    /**
     * The Future that submit returns is dropped, so the task cannot be cancelled or awaited
     * through this method.
     */
    public void submit(ExecutorService executorService, CompletionCallback task) {
        executorService.submit(task);
    }
}
