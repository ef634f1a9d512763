package com.apptimize;

/** Runs a CompletionCallback as a plain Runnable. */
class RunnableWrapper implements Runnable {
    final CompletionCallback task;

    RunnableWrapper(CompletionCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Exceptions from the task pass through to the caller.
        task.run();
    }
}
