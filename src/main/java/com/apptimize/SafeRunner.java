/*
 * Runs an action and logs any RuntimeException instead of rethrowing it; Errors still propagate.
 */
package com.apptimize;

class SafeRunner {
    static void run(String tag, CompletionCallback action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            Logger.error(tag, action.getDescription(), e);
        }
    }
}
