package com.apptimize;

// Runs the library's tasks so that an exception in one is logged and does not reach the caller
class Dispatcher {
    static void run(String tag, CompletionCallback task) {
        try {
            task.run();
        } catch (Exception e) {
            Logger.logException(tag, e.getMessage(), e);
        }
    }

    /**
     * The task runs later on the TaskDispatcher queue, so its exceptions are logged there and
     * never reach the poster.
     */
    static void post(final String tag, final CompletionCallback task) {
        TaskDispatcher.enqueue(new CompletionCallback() {
            @Override
            public void run() {
                Dispatcher.run(tag, task);
            }
        });
    }

    /**
     * Returns the fallback only when the supplier throws; a null from the supplier is returned as
     * it is.
     */
    static <T> T supplySafely(String tag, T fallback, SafeSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            Logger.logException(tag, e.getMessage(), e);
            return fallback;
        }
    }
}
