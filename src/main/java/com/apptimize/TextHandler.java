/*
 * Holds the ViewBinder it is given and has no other members.
 */
package com.apptimize;

public class TextHandler {
    private final ViewBinder binder;

    public TextHandler(ViewBinder binder) {
        this.binder = binder;
    }
}
