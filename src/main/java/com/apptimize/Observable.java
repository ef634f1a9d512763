/*
 * Keeps listeners in a CopyOnWriteArrayList, so iteration sees a snapshot while others add;
 * subscribe and addListener do the same thing, and duplicates are kept.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Observable {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Object listener) {
        listeners.add(listener);
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }
}
