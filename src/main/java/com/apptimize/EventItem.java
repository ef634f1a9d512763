/*
 * Holds an event id with a variant id and variant number, and exposes only the id, through getId.
 */
package com.apptimize;

class EventItem {
    private final long id;
    private final long variantId;
    private final long variantNumber;

    EventItem(long id, long variantId, long variantNumber) {
        this.id = id;
        this.variantId = variantId;
        this.variantNumber = variantNumber;
    }

    long getId() {
        return id;
    }
}
