/*
 * Process-wide static flags for stopping and for verbose logging, read and written directly.
 */
package com.apptimize;

class RuntimeFlags {
    static int stopFlag;
    static boolean isVerboseLoggingEnabled;
}
