/*
 * An event record whose fields come straight from a LimitEventBuilder; builder() starts a new one.
 */
package com.apptimize;

final class LimitEvent extends EventRecord {
    LimitEvent(LimitEventBuilder builder) {
        super(builder, builder.fields);
    }

    static LimitEventBuilder builder() {
        return new LimitEventBuilder();
    }
}
