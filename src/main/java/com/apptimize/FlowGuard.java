/*
 * A single static int field, holding 0 until something assigns it.
 */
package com.apptimize;

class FlowGuard {
    static int value;
}
