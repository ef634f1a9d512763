/*
 * Runs a callback on a scheduled executor, and lets callers pull a pending run earlier or push it
 * later, all under one lock. Each call first checks the permanent cancel flag. It then compares
 * the pending future's remaining delay with the requested delay before it decides whether to
 * replace that future.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedTask {

    private final ScheduledExecutorService executor;
    final Object lock = new Object();
    private boolean cancelled;
    private ScheduledFuture<?> future;
    final CompletionCallback action;
    boolean fired;

    DelayedTask(ScheduledExecutorService executor, CompletionCallback action) {
        this.executor = executor;
        this.action = action;
    }

    public void scheduleNow() {
        scheduleDelayed(0);
    }

    public void scheduleDelayed(long delay) {
        synchronized (lock) {
            if (cancelled) return;

            if (future != null) {
                long currentDelay = future.getDelay(TimeUnit.MILLISECONDS);

                // scheduleDelayed only moves a run earlier. With 500 ms left, a request for 200
                // cancels the pending run and schedules a new one at 200. A request for 800 keeps
                // the pending run unless it has already fired.
                if (currentDelay > delay) {
                    future.cancel(false);
                } else if (!fired) {
                    return;
                }

            }

            schedule(delay);
        }
    }

    public void postpone(long delay) {
        synchronized (lock) {
            if (cancelled) return;

            if (future != null) {
                long currentDelay = future.getDelay(TimeUnit.MILLISECONDS);

                // postpone is the mirror case: it replaces the pending run only when the requested
                // delay is longer than the time that remains.
                if (currentDelay < delay) {
                    future.cancel(false);
                    if (!SafeSupplier.enabled) {
                        schedule(delay);
                        return;
                    }
                } else if (!fired) {
                    return;
                }
            }

            schedule(delay);
        }
    }

    public void cancel() {
        synchronized (lock) {
            cancelled = true;

            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }
    }

    private void schedule(long delay) {
        fired = false;
        future = executor.schedule(
                new DelayedTaskRunner(this),
                delay,
                TimeUnit.MILLISECONDS
        );
    }

}
