/*
 * Static helpers that log a name, or a name joined to a value, view or list, as verbose lines
 * under the class's simple-name tag.
 */
package com.apptimize;

import java.util.List;

/** Verbose traces of named values. */
public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();

    public static void trace(String name, Object value) {
        // The name and the value are concatenated with no separator between them.
        Logger.verbose(TAG, name + value);
    }

    public static void traceView(String name, Object view) {
        Logger.verbose(TAG, name + view);
    }

    public static void track(String name) {
        Logger.verbose(TAG, name);
    }

    public static void record(String name) {
        Logger.verbose(TAG, name);
    }

    public static void recordList(String name, List<?> values) {
        Logger.verbose(TAG, name + values);
    }
}
