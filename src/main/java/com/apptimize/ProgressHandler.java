/*
 * Holds a ViewBinder passed in at construction; no other work is done here.
 */
package com.apptimize;

public class ProgressHandler {
    private final ViewBinder binder;

    public ProgressHandler(ViewBinder binder) {
        this.binder = binder;
    }
}
