package com.apptimize;

// Fires a DelayedTask: marks it for re-arming, then runs its action
class DelayedTaskRunner implements Runnable {
    final DelayedTask task;

    DelayedTaskRunner(DelayedTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The flag is set under the lock, but the action runs outside it, so a slow action never
        // holds the lock.
        synchronized (task.lock) {
            task.fired = true;
        }
        task.action.run();
    }
}
