/*
 * Starts the event dispatcher, then blocks the running thread until the latch opens or one second
 * passes, whichever comes first.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchWaitTask extends CompletionCallback {
    final EventDispatcher dispatcher;
    final CountDownLatch latch;

    LatchWaitTask(EventDispatcher dispatcher, CountDownLatch latch) {
        this.dispatcher = dispatcher;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            this.dispatcher.start();
            this.latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so code further up this thread can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
