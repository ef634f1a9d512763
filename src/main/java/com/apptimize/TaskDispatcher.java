/*
 * Runs callbacks under a single-owner scheme that is shared across threads. A lazily created
 * singleton holds a looper (the main looper, or a fallback HandlerThread) and starts a worker
 * thread through StartupWorker. Work arrives three ways: enqueueAndWait adds tasks to a pending
 * queue that workerLoop runs one at a time; runTask runs a task on the calling thread once that
 * thread owns the dispatcher; dispatch runs a callback inline on the main thread, or hands it to
 * the looper through the sync queue and blocks. ownerId and depth record the owning thread and how
 * deeply it has re-entered. The async queue is drained when ownership is released. The static lock
 * guards queue and ownership changes and is also the wait/notify monitor.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class TaskDispatcher {
    private static final String tag;
    private static final String[] encodedStrings;

    private static final Object lock = new Object();
    private static TaskDispatcher instance = null;
    /**
     * Starts as ASYNC. setMode only picks ASYNC or SYNC, so MAIN_THREAD applies only when this
     * public field is assigned directly.
     */
    public static Mode mode;
    /**
     * Id of the thread that currently owns the dispatcher, or null when it is free. depth counts
     * the owner's nested entries.
     */
    private Long ownerId = null;
    private int depth = 0;
    /**
     * Unboxed by getWorkerThreadId and by the comparisons in workerLoop and runTask, so it must be
     * set before any of them runs.
     */
    Long workerThreadId = null;

    private HandlerThread workerThread;
    private Looper looper;
    /**
     * The thread that runs the looper. Callers on this thread drain the sync queue themselves
     * while waiting, because that queue is emptied on this thread.
     */
    private long looperThreadId;
    boolean running = false;

    /**
     * Callbacks waiting to run on the looper thread. Each entry's own monitor is what dispatch
     * waits on.
     */
    private final Queue<SyncQueueEntry> syncQueue = new ConcurrentLinkedQueue<>();
    /**
     * Callbacks put off until the current owner releases the dispatcher.
     */
    private final Queue<CompletionCallback> asyncQueue = new ConcurrentLinkedQueue<>();
    /**
     * Tasks waiting for workerLoop, added by enqueueAndWait.
     */
    private final Queue<DeferredTask> pendingQueue = new ConcurrentLinkedQueue<>();

    /**
     * Posted to a Handler on the looper by dispatch so that queued sync entries get run there.
     */
    private CompletionCallback drainTask = new DrainQueueTask(this);

    static {
        encodedStrings = new String[] { decode(""), decode(""), decode(""), decode("") };
        mode = Mode.ASYNC;
        tag = TaskDispatcher.class.getSimpleName();
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void setMode(boolean async) {
        mode = async ? Mode.ASYNC : Mode.SYNC;
    }

    /**
     * In every mode except MAIN_THREAD, the task runs through runSync and then also goes to
     * runOnMain only when flowFlag is nonzero. In MAIN_THREAD mode only runOnMain is used.
     */
    public static void runByMode(CompletionCallback task) {
        if (mode != Mode.MAIN_THREAD) {
            runSync(task);

            if (Apptimize.flowFlag == 0) {
                return;
            }
        }

        runOnMain(task);
    }

    public static long getCurrentId() {
        return getInstance().getWorkerThreadId();
    }

    public static void enqueue(CompletionCallback task) {
        getInstance().enqueueAndWait(task, 0);
    }

    public static void enqueueWithTimeout(CompletionCallback task, int timeout) {
        getInstance().enqueueAndWait(task, timeout);
    }

    public static void runSync(CompletionCallback task) {
        getInstance().runTask(task);
    }

    public static void runOnMain(CompletionCallback task) {
        getInstance().dispatch(task);
    }

    public static void enqueueAsync(CompletionCallback task) {
        getInstance().queueAsync(task);
    }

    /**
     * Creation happens under the lock, so only one instance is built. startThread blocks until the
     * startup latch is released, which makes the first caller wait for the worker to start.
     */
    private static TaskDispatcher getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TaskDispatcher();
                instance.startThread();
            }
        }

        return instance;
    }

    /**
     * Uses the main looper when it exists; otherwise it starts a HandlerThread and uses that
     * thread's looper.
     */
    private TaskDispatcher() {
        looper = Looper.getMainLooper();
        if (looper == null) {
            workerThread = new HandlerThread(encodedStrings[2]);
            workerThread.start();
            looper = workerThread.getLooper();
        }
        looperThreadId = looper.getThread().getId();
    }

    private long getWorkerThreadId() {
        return workerThreadId;
    }

    /**
     * Waits on a latch of count 1 that is handed to StartupWorker. If the wait is interrupted, the
     * error is logged and creation carries on without waiting further.
     */
    private void startThread() {
        CountDownLatch startLatch = new CountDownLatch(1);
        Thread worker = new Thread(new StartupWorker(this, startLatch));

        worker.setName(tag);
        worker.start();

        try {
            startLatch.await();
        } catch (InterruptedException e) {
            Logger.errorTagged(tag, encodedStrings[1] + e);
        }
    }

    /**
     * Loops while running is true. Under the lock, it takes the next pending task when the
     * dispatcher is free or already owned by the worker, claiming ownership with depth 1. If the
     * queue is empty while the worker still owns the dispatcher, it releases ownership and wakes
     * waiters. Otherwise it waits. The task itself runs outside the lock, and afterwards any async
     * callbacks queued in the meantime are dispatched.
     */
    final void workerLoop() {
        // When flowFlag is zero, a release goes straight back to the top of the loop and
        // exceptions are logged and the loop continues. When it is nonzero, a release is followed
        // by a wait, and an exception ends the loop.
        boolean disabled = Apptimize.flowFlag != 0;

        while (running) {
            try {
                DeferredTask next = null;

                synchronized (lock) {
                    if (!pendingQueue.isEmpty() && (ownerId == null || ownerId.longValue() == workerThreadId.longValue())) {
                        ownerId = workerThreadId;
                        depth = 1;
                        next = pendingQueue.poll();
                    } else if (pendingQueue.isEmpty() && ownerId != null && ownerId.longValue() == workerThreadId.longValue()) {
                        ownerId = null;
                        depth = 0;
                        lock.notifyAll();

                        if (!disabled) {
                            continue;
                        }
                        lock.wait();
                    } else {
                        lock.wait();
                    }
                }

                if (next != null) {
                    Dispatcher.run(tag, next.task);
                    // Set outside the lock; enqueueAndWait checks this flag between its waits.
                    next.done = true;
                    drainAsync();
                }
                continue;
            } catch (Exception e) {
                Logger.logError(tag, encodedStrings[0], e);
                if (!disabled) {
                    continue;
                }
            }
            return;
        }
    }

    /**
     * Always queues the task and notifies waiters. It returns at once when timeout is 0 or less,
     * or when called from any thread other than the looper thread. On the looper thread it waits
     * while the task is unfinished and no sync work is queued, then runs the queued sync work
     * itself and subtracts the number of entries it ran from timeout. With timeout 2 and one entry
     * drained per pass, the method returns after two passes unless the task finishes first; a pass
     * that drains nothing leaves timeout unchanged.
     */
    private void enqueueAndWait(CompletionCallback task, int timeout) {
        boolean disabled = Apptimize.flowFlag != 0;
        DeferredTask deferred = new DeferredTask(this, task);

        synchronized (lock) {
            pendingQueue.add(deferred);
            lock.notifyAll();
        }

        if (timeout <= 0) {
            return;
        }

        long callerId = Thread.currentThread().getId();
        if (looperThreadId != callerId) {
            return;
        }

        do {
            if (timeout <= 0 || deferred.done) {
                return;
            }

            synchronized (lock) {
                if (!deferred.done && syncQueue.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }

            // Draining here lets dispatch calls made from the worker's running task complete while
            // the looper thread is waiting. With flowFlag nonzero, the loop body runs only once.
            timeout -= drainSync();
        } while (!disabled);
    }

    /**
     * Runs the task on the calling thread once that thread can own the dispatcher. This is
     * possible when the caller is the worker, when nobody owns it and no pending task is waiting,
     * or when the caller already owns it (re-entry, which raises depth). Otherwise the caller
     * waits on the lock and tries again. On the looper thread, each pass also drains sync work so
     * that dispatch calls from the current owner can finish.
     */
    private void runTask(CompletionCallback task) {
        boolean disabled = Apptimize.flowFlag != 0;
        long callerId = Thread.currentThread().getId();

        while (true) {
            if (task != null) {
                boolean owned = false;

                try {
                    synchronized (lock) {
                        if (callerId == workerThreadId || (ownerId == null && pendingQueue.isEmpty()) || (ownerId != null && ownerId == callerId)) {
                            ownerId = callerId;
                            depth++;
                            owned = true;
                        }
                    }

                    if (looperThreadId == callerId) {
                        drainSync();
                    }

                    if (owned) {
                        try {
                            if (TraceLogger.active != null) {
                                TraceLogger.active.logBind(task);
                            }

                            task.run();
                            // Clearing the task ends the loop at the next check. If run throws,
                            // the exception propagates after the finally blocks release ownership.
                            task = null;
                        } finally {
                            if (TraceLogger.active != null) {
                                TraceLogger.active.exit();
                            }
                        }
                    } else {
                        synchronized (lock) {
                            if (ownerId != null && ownerId != callerId && (looperThreadId != callerId || syncQueue.isEmpty())) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    // ignore
                                }
                            }
                        }
                    }
                } finally {
                    if (owned) {
                        boolean released = false;

                        try {
                            synchronized (lock) {
                                // Only the outermost exit, which brings depth back to 0, releases
                                // ownership. Async callbacks are dispatched before ownerId is
                                // cleared, so they run before another thread can take over.
                                if (--depth == 0) {
                                    released = true;
                                }
                            }

                            if (released) {
                                drainAsync();
                            }
                        } finally {
                            if (released) {
                                synchronized (lock) {
                                    ownerId = null;
                                    lock.notifyAll();
                                }
                            }
                        }
                    }
                }

                // When flowFlag is nonzero, the loop makes one pass only, so a task that could not
                // gain ownership on that pass is not run.
                if (!disabled) {
                    continue;
                }
            }
            return;
        }
    }

    /**
     * Takes entries one at a time under the lock, runs each outside it, and returns how many ran.
     * Each entry is marked done and its waiter is woken even when the task throws, so dispatch
     * does not stay blocked on a failed entry.
     */
    final int drainSync() {
        int count = 0;
        SyncQueueEntry current;

        do {
            synchronized (lock) {
                current = null;
                if (!syncQueue.isEmpty()) {
                    current = syncQueue.poll();
                }
            }

            if (current != null) {
                count++;
                try {
                    Dispatcher.run(tag, current.task);
                } finally {
                    synchronized (current) {
                        current.done = true;
                        current.notify();
                    }
                }
            }
        } while (current != null);

        return count;
    }

    /**
     * Empties the async queue by passing each callback to dispatch. dispatch runs a callback
     * immediately on the main thread; on any other thread it blocks until the looper has run it.
     */
    private void drainAsync() {
        CompletionCallback next;

        do {
            synchronized (lock) {
                next = asyncQueue.poll();
            }

            if (next != null) {
                dispatch(next);
            }
        } while (next != null);
    }

    /**
     * On the main thread, the callback runs inline with trace logging around it. On any other
     * thread, it joins the sync queue, a drain task is posted to the looper, and the caller waits
     * on the entry's monitor until the entry is marked done.
     */
    private void dispatch(CompletionCallback callback) {
        if (AppEnvironment.isMainThread()) {
            try {
                if (TraceLogger.active != null) {
                    TraceLogger.active.logField(callback);
                }

                callback.run();
            } finally {
                if (TraceLogger.active != null) {
                    TraceLogger.active.exit();
                }
            }
            return;
        }

        SyncQueueEntry message = new SyncQueueEntry(callback);

        synchronized (lock) {
            syncQueue.add(message);
            lock.notifyAll();
        }

        new Handler(looper).post(drainTask);

        synchronized (message) {
            try {
                // Checking done while holding the entry's monitor prevents a missed wake-up when
                // the entry has already finished before the wait starts.
                if (!message.done) {
                    message.wait();
                }
            } catch (InterruptedException e) {
                Logger.errorLocal(tag, encodedStrings[3], e);
            }
        }
    }

    /**
     * Only queues the callback. It runs later, when runTask releases ownership or after workerLoop
     * finishes a task.
     */
    private void queueAsync(CompletionCallback task) {
        synchronized (lock) {
            asyncQueue.add(task);
            lock.notifyAll();
        }
    }
}
