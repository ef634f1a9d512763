package com.apptimize;

import java.util.concurrent.CountDownLatch;

class HandlerReadyTask extends CompletionCallback {
    final EventDispatcher outer;
    final CountDownLatch latch;

    HandlerReadyTask(EventDispatcher dispatcher, CountDownLatch latch) {
        this.outer = dispatcher;
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
