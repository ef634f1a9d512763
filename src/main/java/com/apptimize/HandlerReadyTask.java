/*
 * When run, counts the latch down, releasing a thread that waits on it once the count reaches
 * zero. The dispatcher reference is only stored.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class HandlerReadyTask extends CompletionCallback {
    final EventDispatcher dispatcher;
    final CountDownLatch latch;

    HandlerReadyTask(EventDispatcher dispatcher, CountDownLatch latch) {
        this.dispatcher = dispatcher;
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
