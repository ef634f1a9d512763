/*
 * Routes log calls to Android's Log and to ErrorReporter. Each public method fixes a level and two
 * flags, tagged and local-only, and forwards to logMessage or logWithThrowable. Outside debug
 * mode, untagged calls are dropped and tagged ones lose the caller's tag. Unless local-only,
 * entries are reported, and they reach logcat only in debug mode or at or above minLevel.
 * Throwables may be trimmed to one frame per cause before output, and minLevel is one shared
 * static threshold changed by setLevel.
 */
package com.apptimize;

import android.util.Log;

public class Logger {
    /**
     * Compared by enum ordinal, so the declaration order of LogLevel decides which levels pass;
     * the default lets every level through.
     */
    private static ApptimizeOptions.LogLevel minLevel = ApptimizeOptions.LogLevel.VERBOSE;
    public static int debugSwitch = 0;
    private static final String[] STRINGS;

    static {
        String[] strings = new String[12];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        STRINGS = strings;
    }

    // XORs every character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Only limits logcat output; reporting to ErrorReporter ignores it, and so does debug mode.
     */
    public static void setLevel(ApptimizeOptions.LogLevel logLevel) {
        minLevel = logLevel;
    }

    // Copies the throwable chain, keeping only the top stack frame of each
    private static Throwable copyThrowable(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable copy = new Throwable(throwable.getMessage(), copyThrowable(throwable.getCause()));
        // Guards the index below, since a throwable with no frames has no element 0.
        if (throwable.getStackTrace().length == 0) {
            copy.setStackTrace(new StackTraceElement[0]);
        } else {
            copy.setStackTrace(new StackTraceElement[]{throwable.getStackTrace()[0]});
        }
        return copy;
    }

    /**
     * Delegates to Android's Log for the full stack trace text of the throwable.
     */
    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    public static void debug(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, throwable);
    }

    public static void error(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, throwable);
    }

    public static void info(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void info(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, throwable);
    }

    public static void verbose(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void warning(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void warning(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, throwable);
    }

    /**
     * Same as warning; notice, logError and logException below likewise forward unchanged to info
     * and error.
     */
    public static void warn(String tag, String message) {
        warning(tag, message);
    }

    public static void notice(String tag, String message) {
        info(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    /**
     * Tagged variants still log when debug mode is off, under a fixed tag instead of the caller's;
     * untagged ones are then dropped.
     */
    public static void debugTagged(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void debugTagged(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message, throwable);
    }

    /**
     * Forwards to errorTagged, just as noticeTagged below forwards to infoTagged.
     */
    public static void exceptionTagged(String tag, String message, Throwable throwable) {
        errorTagged(tag, message, throwable);
    }

    public static void noticeTagged(String tag, String message) {
        infoTagged(tag, message);
    }

    public static void errorTagged(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    public static void errorTagged(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, throwable);
    }

    public static void infoTagged(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void infoTagged(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, throwable);
    }

    public static void verboseTagged(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void verboseTagged(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message, throwable);
    }

    public static void warningTagged(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    public static void warningTagged(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, throwable);
    }

    /**
     * Local variants skip ErrorReporter and only write to logcat. Because this one is untagged, it
     * does nothing unless debug mode is on.
     */
    public static void debugLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    public static void debugLocal(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, throwable);
    }

    public static void errorLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    public static void errorLocal(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, throwable);
    }

    public static void infoLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    public static void infoLocal(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, throwable);
    }

    public static void warningLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    public static void warningLocal(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, throwable);
    }

    /**
     * Tagged and local: it still runs outside debug mode but is never reported.
     */
    public static void debugTaggedLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    public static void errorTaggedLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    public static void errorTaggedLocal(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, throwable);
    }

    public static void infoTaggedLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    public static void verboseTaggedLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void warningTaggedLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    public static void warningTaggedLocal(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, throwable);
    }

    /**
     * Steps run in a fixed order. First it drops or retags by debug mode, then it reports unless
     * local-only, then it writes to logcat if the level passes.
     */
    private static void logMessage(ApptimizeOptions.LogLevel logLevel, boolean tagged, boolean localOnly, String tag, String message) {
        if (!DiagnosticFlags.debugMode) {
            if (!tagged) {
                return;
            }
            // From here on the caller's tag is replaced, so outside debug mode neither the report
            // nor logcat sees it.
            tag = STRINGS[7];
        }
        if (!localOnly) {
            // Reporting happens before the level check, so minLevel never suppresses a report; no
            // throwable is passed here.
            ErrorReporter.report(logLevel.getTag(), tag, message, null);
        }
        // Debug mode bypasses the threshold. Otherwise, with minLevel at ordinal 3, a level of
        // ordinal 2 is skipped and one of ordinal 3 or higher is written.
        if (DiagnosticFlags.debugMode || minLevel.ordinal() <= logLevel.ordinal()) {
            // Each level goes to the matching Log method with its own message prefix; any other
            // level writes nothing.
            switch (logLevel) {
                case VERBOSE:
                    Log.v(tag, STRINGS[10] + message);
                    break;
                case DEBUG:
                    Log.d(tag, STRINGS[11] + message);
                    break;
                case INFO:
                    Log.i(tag, STRINGS[8] + message);
                    break;
                case WARNING:
                    Log.w(tag, STRINGS[6] + message);
                    break;
                case ERROR:
                    Log.e(tag, STRINGS[9] + message);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Follows the same path as logMessage, with the throwable attached to both the report and the
     * logcat entry.
     */
    private static void logWithThrowable(ApptimizeOptions.LogLevel logLevel, boolean tagged, boolean localOnly, String tag, String message, Throwable throwable) {
        if (!DiagnosticFlags.debugMode) {
            if (!tagged) {
                return;
            }
            tag = STRINGS[1];
        }
        // Trimming happens before reporting, so when it applies, the report and logcat both get
        // the one-frame copy; in debug mode the full throwable is kept.
        if (DeviceHookSupport.isSupported() && !DiagnosticFlags.debugMode) {
            throwable = copyThrowable(throwable);
        }
        if (!localOnly) {
            ErrorReporter.report(logLevel.getTag(), tag, message, throwable);
        }
        if (DiagnosticFlags.debugMode || minLevel.ordinal() <= logLevel.ordinal()) {
            switch (logLevel) {
                case VERBOSE:
                    // Log methods that take a throwable append its stack trace after the message.
                    Log.v(tag, STRINGS[5] + message, throwable);
                    break;
                case DEBUG:
                    Log.d(tag, STRINGS[0] + message, throwable);
                    break;
                case INFO:
                    Log.i(tag, STRINGS[3] + message, throwable);
                    break;
                case WARNING:
                    Log.w(tag, STRINGS[2] + message, throwable);
                    break;
                case ERROR:
                    Log.e(tag, STRINGS[4] + message, throwable);
                    break;
                default:
                    return;
            }
        }
    }
}
