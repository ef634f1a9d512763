/*
 * Carries only a log tag, which is its own simple class name.
 */
package com.apptimize;

class SuppressedApiProbe {
    static final String TAG = SuppressedApiProbe.class.getSimpleName();
}
