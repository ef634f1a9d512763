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

    public ScheduledTask2 createScheduledTask(CompletionCallback task, Long milliseconds) {
        return new ScheduledTask2(ExecutorHolder.scheduler, task, milliseconds);
    }

    public DelayedTask createTask(CompletionCallback task) {
        return new DelayedTask(ExecutorHolder.scheduler, task);
    }

    public void submit(ExecutorService executorService, CompletionCallback task) {
        executorService.submit(task);
    }
}
