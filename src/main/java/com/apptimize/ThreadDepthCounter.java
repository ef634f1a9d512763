/*
 * Keeps a nesting counter per thread. increment and decrement change the CounterHolder that the
 * ThreadLocal returns for the calling thread, and getDepth reads that same holder. Nothing stops
 * the count from going below zero when decrement is called more often than increment.
 */
package com.apptimize;

/**
 * Tracks depth of a counter value, thread local
 */
public class ThreadDepthCounter {

    private ThreadLocal<CounterHolder> counters = new DepthThreadLocal(this);

    public void increment() {
        CounterHolder c = counters.get();
        // The get and set are two separate steps. Because the holder belongs to the calling
        // thread, no other thread's call falls between them.
        CounterHolder.setCounter(c, CounterHolder.getCounter(c) + 1);
    }

    public void decrement() {
        CounterHolder c = counters.get();
        CounterHolder.setCounter(c, CounterHolder.getCounter(c) - 1);
    }

    public int getDepth() {
        return CounterHolder.getCounter(counters.get());
    }
}
