/*
 * Single-method interface for work run through execute, taking and returning nothing.
 */
package com.apptimize;

public interface Task {
    void execute();
}
