/*
 * An event record whose fields come straight from a KeyEndEventBuilder; builder() starts a new
 * one.
 */
package com.apptimize;

final class KeyEndEvent extends EventRecord {
    KeyEndEvent(KeyEndEventBuilder builder) {
        super(builder, builder.fields);
    }

    static KeyEndEventBuilder builder() {
        return new KeyEndEventBuilder();
    }
}
