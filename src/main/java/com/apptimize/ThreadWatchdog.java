package com.apptimize;

import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.TreeSet;

// Watches the main looper and the task worker for hangs on its own thread
class ThreadWatchdog {
    static final String TAG = ThreadWatchdog.class.getSimpleName();
    /**
     * Static: each new watchdog replaces the context seen by every instance.
     */
    static HookContext hookContext;

    private final PollThread pollThread;

    ThreadWatchdog(HookContext context, int pollIntervalMs) {
        hookContext = context;
        pollThread = new PollThread(this, pollIntervalMs);
    }

    void start() {
        pollThread.start();
    }

    /**
     * Only interrupts the poll thread; it does not wait for the thread to end.
     */
    void stop() {
        pollThread.interrupt();
    }

    // The main thread's stack, then the stacks of the other threads in the given set's order
    static ThreadSnapshot snapshot(TreeSet<String> others) {
        Thread main = Looper.getMainLooper().getThread();
        // Stays empty if the main thread is not among the live threads.
        String mainStack = "";
        // Fills the caller's set. A TreeSet sorts the stacks and drops identical ones.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // The thread name becomes the Throwable's message, so it appears in the first line of
            // each stack string.
            Throwable trace = new Throwable(entry.getKey().getName());
            trace.setStackTrace(entry.getValue());
            if (entry.getKey() == main) {
                mainStack = Log.getStackTraceString(trace);
            } else {
                others.add(Log.getStackTraceString(trace));
            }
        }
        return new ThreadSnapshot(mainStack, String.join("", others));
    }
}
