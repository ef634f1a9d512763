/*
 * Gives each thread its own CounterHolder, created with a null argument on that thread's first
 * get.
 */
package com.apptimize;

class DepthThreadLocal extends ThreadLocal<CounterHolder> {
    final ThreadDepthCounter owner;

    DepthThreadLocal(ThreadDepthCounter owner) {
        this.owner = owner;
    }

    @Override
    protected CounterHolder initialValue() {
        return new CounterHolder(null);
    }
}
