/*
 * Declares two callbacks, start and stop, with no arguments or results.
 */
package com.apptimize;

public interface StateListener {
    void start();

    void stop();
}
