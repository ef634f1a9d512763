/*
 * Base for runnable tasks; getDescription names the concrete class, and five mutable static ints
 * are shared by all subclasses.
 */
package com.apptimize;

public abstract class CompletionCallback implements Runnable {
    public static int counter;
    public static int count;
    public static int instanceCount;
    public static int mode;
    public static int flowCounter;

    @Override
    public abstract void run();

    public String getDescription() {
        return getClass().getName();
    }
}
