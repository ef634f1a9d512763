package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchWaitTask extends CompletionCallback {
    final EventDispatcher outer;
    final CountDownLatch latch;

    LatchWaitTask(EventDispatcher dispatcher, CountDownLatch countDownLatch) {
        this.outer = dispatcher;
        this.latch = countDownLatch;
    }

    @Override
    public void run() {
        try {
            this.outer.start();
            this.latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
