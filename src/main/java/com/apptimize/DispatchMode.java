/*
 * Three dispatch choices, IMMEDIATE, NORMAL and PRIORITY, in that ordinal order.
 */
package com.apptimize;

enum DispatchMode {
    IMMEDIATE,
    NORMAL,
    PRIORITY
}
