/*
 * Detects stalls by posting one reusable task to the main looper and one to the background
 * dispatcher, sleeping for the poll interval, then comparing two run counters read before and
 * after the wait. The counters are volatile so writes made on other threads are visible to this
 * loop. If either counter is unchanged, it snapshots thread stacks, logs a HANG event through the
 * watchdog's hook context with a status and the stack text, and the thread ends. With a nonzero
 * control flag the thread makes at most one pass with a single sleep.
 */
package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

// Posts a task to the main thread and one to the background queue, then reports if either did not run in time
class PollThread extends Thread
{
    private final Handler mainHandler;

    /**
     * Compared before and after each wait; a changed value counts as the main-thread task having
     * run in that interval.
     */
    volatile int mainThreadRuns = 0;
    /**
     * Same before-and-after comparison as the main-thread counter, for the background task.
     */
    volatile int backgroundRuns = 0;

    /**
     * Total wait per poll in milliseconds; if zero or negative the wait is skipped and the
     * counters are compared at once.
     */
    private final int pollIntervalMs;

    final ThreadWatchdog watchdog;

    // Encoded log messages, decoded once when the class is loaded
    private static final String[] messages = new String[15];

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with a key that cycles every five positions, then interns the result so
     * equal messages share one instance.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    PollThread(ThreadWatchdog watchdog, int pollIntervalMs) {
        // Null when there is no main looper; run checks this and returns before polling.
        this.mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
        this.watchdog = watchdog;
        this.pollIntervalMs = pollIntervalMs;
    }

    /**
     * Created once and reposted on every poll, so each pass reuses the same task objects.
     */
    private final CompletionCallback mainThreadTask = new MainThreadTask(this);

    private final CompletionCallback backgroundTask =
            new BackgroundTask(this);

    @Override
    public void run() {
        // Read once; every later branch uses this copy, so changing the flag during the run has no
        // effect.
        final int debug = Apptimize.controlFlag;
        // Without a main looper there is nothing to watch
        if (this.mainHandler == null) {
            return;
        }
        Logger.debugLocal(ThreadWatchdog.TAG, messages[14]);

        while (!this.isInterrupted()) {
            final int oldMainThreadRuns = this.mainThreadRuns;
            final int oldBackgroundRuns = this.backgroundRuns;

            Logger.debugLocal(ThreadWatchdog.TAG, messages[5]);
            // Both tasks are queued before the wait so each has the whole interval to run.
            this.mainHandler.post(this.mainThreadTask);
            TaskDispatcher.enqueue(backgroundTask);

            int remaining = pollIntervalMs;
            int interval = pollIntervalMs;
            // With tracing on, the wait is split into snapshot-sized steps; e.g. a 5000 ms poll
            // with 3000 ms snapshots sleeps twice, 6000 ms in total, as remaining goes 5000, 2000,
            // -1000.
            if (TraceLogger.active != null && TraceLogger.snapshotIntervalMs > 0) {
                interval = TraceLogger.snapshotIntervalMs;
            }
            while (remaining > 0 && !this.isInterrupted()) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag cleared by the exception so the outer checks see
                    // it and stop the thread.
                    interrupt();
                    if (debug == 0) {
                        break;
                    }
                }
                // While tracing is on, log a snapshot after every step of the wait
                if (TraceLogger.active != null && TraceLogger.snapshotIntervalMs > 0) {
                    ThreadSnapshot snapshot = ThreadWatchdog.snapshot(new OrderedSet(this));
                    String trace = snapshot.mainStack + "" + snapshot.otherStacks;
                    TraceLogger.log(trace);
                }
                remaining -= interval;
                // A nonzero flag ends the wait after one step regardless of remaining time.
                if (debug != 0) {
                    break;
                }
            }
            // With a zero flag, an attached debugger also stops the watchdog, so time paused at
            // breakpoints is not reported as a stall.
            if (this.isInterrupted() || (Debug.isDebuggerConnected() && debug == 0)) {
                break;
            }

            Logger.debugLocal(ThreadWatchdog.TAG, messages[13] + this.mainThreadRuns + messages[2] + oldMainThreadRuns);
            Logger.debugLocal(ThreadWatchdog.TAG, messages[6] + this.backgroundRuns + messages[3] + oldBackgroundRuns);

            // Both tasks ran during the wait, so poll again
            if (this.mainThreadRuns != oldMainThreadRuns && this.backgroundRuns != oldBackgroundRuns) {
                // A nonzero flag stops after one healthy pass instead of polling again.
                if (debug != 0) {
                    break;
                }
                continue;
            }

            // Reached when at least one counter did not change during the wait.
            final ThreadSnapshot stallSnapshot = ThreadWatchdog.snapshot(new OrderedSet(this));

            final String hangStatus;
            // Picks one of three messages: one when the background task did not run and the flag
            // is zero, otherwise one of two depending on whether the main stack text contains a
            // marker message.
            if (this.backgroundRuns == oldBackgroundRuns && debug == 0) {
                hangStatus = messages[7];
            } else {
                hangStatus = stallSnapshot.mainStack.contains(messages[4]) ? messages[9] : messages[12];
            }

            final String description = stallSnapshot.mainStack + "" + stallSnapshot.otherStacks;

            ThreadWatchdog.hookContext.getEventLogger().log(DiagnosticEventType.HANG, new HangEvent(this, hangStatus, description));
            Logger.debugLocal(ThreadWatchdog.TAG, messages[11] + hangStatus);
            Logger.debugLocal(ThreadWatchdog.TAG, messages[8] + description);
            Logger.debugLocal(ThreadWatchdog.TAG, messages[0] + stallSnapshot.mainStack);
            Logger.debugLocal(ThreadWatchdog.TAG, messages[1] + stallSnapshot.otherStacks);

            // Only the first detected stall is reported
            break;
        }

        // Logged on every exit from the loop, whether by interrupt, debugger, flag or a reported
        // stall.
        Logger.debugLocal(ThreadWatchdog.TAG, messages[10]);
    }
}
