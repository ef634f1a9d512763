/*
 * Three execution modes: asynchronous, synchronous and on the main thread.
 */
package com.apptimize;

enum Mode {
    ASYNC, SYNC, MAIN_THREAD
}
