/*
 * Error details for an exception: its toString text and its stack trace as a string, from
 * Log.getStackTraceString.
 */
package com.apptimize;

import android.util.Log;

class ExceptionAttributes extends ErrorDetails {
    ExceptionAttributes(EventLogger eventLogger, Exception exception) {
        super(eventLogger, String.valueOf(exception), Log.getStackTraceString(exception));
    }
}
