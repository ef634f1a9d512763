/*
 * A FilterVisitor built on an OverrideCollector; it adds nothing to what its parent does.
 */
package com.apptimize;

class OverrideVisitor extends FilterVisitor {
    OverrideVisitor(OverrideCollector collector) {
        super(collector);
    }
}
