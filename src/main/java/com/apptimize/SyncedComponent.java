/*
 * Start, stop and reset contract for a component reporting elapsed time.
 */
package com.apptimize;

public interface SyncedComponent {

    public void start();
    public void stop();
    public void reset();
    public long getElapsedTime();
}
