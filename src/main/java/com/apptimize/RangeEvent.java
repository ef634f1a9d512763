/*
 * An event record built from a RangeEventBuilder, with the builder's field map as its fields.
 */
package com.apptimize;

final class RangeEvent extends EventRecord {
    RangeEvent(RangeEventBuilder builder) {
        super(builder, builder.fields);
    }

    static RangeEventBuilder builder() {
        return new RangeEventBuilder();
    }
}
