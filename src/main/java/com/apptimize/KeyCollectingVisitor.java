package com.apptimize;

class KeyCollectingVisitor extends FilterVisitor {
    /**
     * Passes the collector to FilterVisitor and adds no behavior of its own.
     */
    KeyCollectingVisitor(KeyCollector collector) {
        super(collector);
    }
}
