/*
 * Every method synchronizes on the queue, and getAll and drain return fresh lists, so callers can
 * iterate them without holding the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

// Keeps the most recent items, up to a fixed capacity
class JsonQueue<T> {
    private final int capacity;
    private final LinkedList<T> items = new LinkedList<>();

    JsonQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        items.add(item);
        // An add puts at most one item over capacity, so dropping the oldest once keeps the bound:
        // with capacity 2, adding a, b, c leaves b, c.
        if (items.size() > capacity) {
            items.removeFirst();
        }
    }

    synchronized List<T> getAll() {
        return new ArrayList<>(items);
    }

    synchronized List<T> drain() {
        List<T> all = new ArrayList<>(items);
        items.clear();
        return all;
    }
}
