/*
 * Holds one shared static int counter, which starts at zero.
 */
package com.apptimize;

class ControlFlags {
    static int counter;
}
