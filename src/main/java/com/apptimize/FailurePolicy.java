/*
 * A failure policy enum with a single constant, CONTINUE.
 */
package com.apptimize;

enum FailurePolicy {
    CONTINUE
}
