package com.apptimize;

import java.util.concurrent.CountDownLatch;

// Body of the task worker thread: marks the dispatcher running, releases its starter, then serves the queue
class StartupWorker implements Runnable {
    final TaskDispatcher dispatcher;
    final CountDownLatch latch;

    StartupWorker(TaskDispatcher dispatcher, CountDownLatch latch) {
        this.dispatcher = dispatcher;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Both fields are set before countDown, so the thread waiting on the latch sees them once
        // it is released.
        dispatcher.running = true;
        dispatcher.workerThreadId = Thread.currentThread().getId();
        latch.countDown();
        // The loop runs after the latch is released, so the starter waits only for the setup, not
        // for the loop.
        dispatcher.workerLoop();
    }
}
