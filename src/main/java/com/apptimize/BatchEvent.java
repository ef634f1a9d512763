/*
 * An EventRecord built from a BatchEventBuilder, which takes the builder's accumulated fields as
 * its data.
 */
package com.apptimize;

final class BatchEvent extends EventRecord {
    BatchEvent(BatchEventBuilder builder) {
        super(builder, builder.fields);
    }

    static BatchEventBuilder builder() {
        return new BatchEventBuilder();
    }
}
