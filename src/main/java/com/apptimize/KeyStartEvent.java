/*
 * An event record whose fields come straight from a KeyStartEventBuilder; builder() starts a new
 * one.
 */
package com.apptimize;

final class KeyStartEvent extends EventRecord {
    KeyStartEvent(KeyStartEventBuilder builder) {
        super(builder, builder.fields);
    }

    static KeyStartEventBuilder builder() {
        return new KeyStartEventBuilder();
    }
}
