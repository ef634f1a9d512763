/*
 * Runs work against the foreground activity on its UI thread and tracks which thread is inside a
 * dispatch right now. Resume and pause calls update an ActivityState, which holds a weak reference
 * to the resumed activity and a FIFO of pending ActivityActions. runWithActivity runs an action
 * inline when the caller is already inside a dispatch on the same thread. Otherwise it queues the
 * action and posts a runner to the activity's UI thread to drain the queue. runGuarded and
 * runPendingActions mark the current thread as running and restore the previous values on exit, so
 * nested dispatches leave the outer state intact; the assert methods check that state.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class ActivityDispatcher {

    /**
     * Shared by every dispatch path. All access goes through ActivityState's synchronized methods,
     * so a resume or pause on one thread and a drain on another see the same activity and queue.
     */
    private final ActivityState lifecycle = new ActivityState();
    static final String logTag = ActivityDispatcher.class.getSimpleName();
    /**
     * Built with the shared ExecutorHolder executor; enqueue is the only shown method that adds to
     * it, and postToQueue goes through enqueue.
     */
    private final ActionQueue actionQueue = new ActionQueue(ExecutorHolder.executor);
    /**
     * Thread currently inside runGuarded or runPendingActions, or null when none. Together with
     * running, it lets runWithActivity and checkMainThread tell whether the caller is already
     * inside a dispatch.
     */
    Thread runningThread = null;
    private boolean running = false;
    private Activity currentActivity = null;

    // Log and exception texts, kept XOR-encoded and decoded once when the class loads
    private static final String[] messages = decode(new String[] {"", "", "", "", "", "", "", ""});

    /**
     * The activity is recorded before draining, so actions queued while no activity was resumed
     * are posted as soon as one resumes.
     */
    public void onActivityResume(Activity activity) {
        lifecycle.activityResumed(activity);
        runOnActivity();
    }

    /**
     * Clears the reference only if the paused activity is the recorded one. Queued actions stay
     * queued until the next resume.
     */
    public void onActivityPause(Activity activity) {
        lifecycle.activityPaused(activity);
    }

    /**
     * On the main thread the action runs at once through runGuarded; from any other thread it is
     * wrapped in a PostedAction and posted to the view's message queue.
     */
    public void postAction(View view, CompletionCallback action) {
        if (AppEnvironment.isMainThread()) {
            runGuarded(action);
            if (!ViewBindingManager.debugEnabled) {
                return;
            }
        }
        view.post(wrapAction(action));
    }

    private CompletionCallback wrapAction(CompletionCallback action) {
        return new PostedAction(this, action);
    }

    /**
     * Saves and restores the previous thread and flag instead of resetting them. For example, when
     * called from inside runPendingActions, running is true before and after, so the outer drain
     * is still marked as running. The finally block restores the values even if SafeRunner.run
     * throws.
     */
    public synchronized void runGuarded(CompletionCallback action) {
        Thread oldThread = runningThread;
        runningThread = Thread.currentThread();
        boolean oldRunning = running;
        running = true;

        try {
            SafeRunner.run(logTag, action);
        } finally {
            runningThread = oldThread;
            running = oldRunning;
        }
    }

    /**
     * Wraps the action and adds it to the action queue.
     * @param action The action to run
     */
    public void postToQueue(CompletionCallback action) {
        enqueue(new QueuedAction(this, action));
    }

    public void runSafely(CompletionCallback action) {
        // GuardedRunner adapts the callback into an ActivityAction, so it takes the same
        // inline-or-queue path as runWithActivity.
        runWithActivity(new GuardedRunner(this, action));
    }

    public void runWithActivity(ActivityAction action) {
        // Inline only when this thread is the one currently guarded or draining. A call from
        // another thread, or from the same thread outside a dispatch, goes to the queue. The
        // activity passed inline may be null if it was collected or paused.
        if (running && runningThread == Thread.currentThread()) {
            try {
                if(TraceLogger.active!=null) TraceLogger.active.logCreate(action);
                action.onActivity(lifecycle.getActivity());
            } finally {
                // exit is paired with logCreate in finally, so trace nesting stays balanced when
                // the action throws.
                if(TraceLogger.active!=null) TraceLogger.active.exit();
            }
            if (!ViewBindingManager.debugEnabled) {
                return;
            }
        }
        lifecycle.enqueue(action);
        runOnActivity();
    }

    private void runOnActivity() {
        // The activity is held weakly and cleared on pause, so it can be null here. In that case
        // only a warning is logged, and the queued action waits for the next onActivityResume.
        Activity activity = lifecycle.getActivity();

        if (activity == null) {
            Logger.warning(logTag, messages[0]);
        } else {
            activity.runOnUiThread(new PendingActionsRunner(this, activity));
        }
    }

    /**
     * Synchronized on the dispatcher like runGuarded, so the two never interleave, although a
     * nested call on the same thread re-enters. Returns early if the resumed activity changed
     * between posting and running, leaving the queue to the runner posted by the newer resume.
     */
    synchronized void runPendingActions(Activity activity) {
        boolean debugEnabled = ViewBindingManager.debugEnabled;
        if (lifecycle.getActivity() != activity) {
            Logger.debug(logTag, messages[7]);
            return;
        }
        Thread oldRunningThread = runningThread;
        runningThread = Thread.currentThread();
        boolean oldRunning = running;
        running = true;
        Activity oldCurrentActivity = currentActivity;
        currentActivity = activity;

        try {
            // nextAction yields null once the activity no longer matches, so a pause or a new
            // resume during the loop stops the drain and leaves the remaining actions queued.
            ActivityAction action = lifecycle.nextAction(activity);
            while (action != null) {
                SafeRunner.run(logTag, new ActivityActionRunner(this, action, activity));

                action = lifecycle.nextAction(activity);
                if (debugEnabled){
                    break;
                }
            }
        } finally {
            runningThread = oldRunningThread;
            running = oldRunning;
            currentActivity = oldCurrentActivity;
        }
    }

    /**
     * Adds an action to the action queue.
     * @param action The action to enqueue
     */
    public void enqueue(CompletionCallback action) {
        actionQueue.add(action);
    }

    /**
     * Applies only when Component.threadChecks is set. Outside any dispatch runningThread is null,
     * so with checks on, every call made outside runGuarded or runPendingActions throws.
     */
    public void checkMainThread() {
        if (Component.threadChecks && runningThread != Thread.currentThread()) {
            Logger.errorTagged(logTag, messages[4]);
            throw new IllegalStateException(messages[3]);
        }
    }

    public void assertActivity(Activity activity) {
        if (lifecycle.getActivity() != activity) {
            Logger.errorTagged(logTag, messages[1]);
            throw new IllegalStateException(messages[2]);
        }
    }

    /**
     * The thread check runs first. With threadChecks off, only the running flag is tested.
     */
    public void assertRunning() {
        checkMainThread();

        if (!running) {
            Logger.errorTagged(logTag, messages[6]);
            throw new IllegalStateException(messages[5]);
        }
    }

    /**
     * Each character is XORed with one of five keys chosen by its index modulo 5. XOR undoes
     * itself, so applying the same keys restores the text. For example, index 7 gives 7 % 5 = 2,
     * so the key is 111. Results are interned.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = decodeChar(chars[i], i);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    private static char decodeChar(char c, int index) {
        switch (index % 5) {
            case 0:
                return (char) (c ^ 25);
            case 1:
                return (char) (c ^ 20);
            case 2:
                return (char) (c ^ 111);
            case 3:
                return (char) (c ^ 92);
            default:
                return (char) (c ^ 31);
        }
    }

    /**
     * The weak reference keeps the dispatcher from holding a paused or finished activity in
     * memory. poll on the LinkedList returns null when the queue is empty, which ends the drain
     * loop.
     */
    static class ActivityState {
        private WeakReference<Activity> activity = new WeakReference<>(null);
        private final LinkedList<ActivityAction> actions = new LinkedList<>();

        synchronized void activityResumed(Activity resumed) { activity = new WeakReference<>(resumed); }
        synchronized void activityPaused(Activity paused) { if (activity.get() == paused) activity = new WeakReference<>(null); }
        synchronized Activity getActivity() { return activity.get(); }
        synchronized void enqueue(ActivityAction action) { actions.add(action); }
        synchronized ActivityAction nextAction(Activity current) { return activity.get() == current ? actions.poll() : null; }
    }

}
