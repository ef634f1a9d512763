/*
 * Follows which activities are started and tells registered listeners when the app enters the
 * foreground and the background. The first start into an empty weak set of activities moves the
 * state to ACTIVE and calls onActivity. The stop that empties the set moves the state to STOPPING
 * and schedules the timer task. notifyBackground then moves STOPPING to IDLE and calls
 * onBackground. The state and the set are guarded by the tracker's monitor, while listener
 * callbacks run outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements EventHandler {
    private static final String tag = ActivityLifecycleTracker.class.getSimpleName();
    private static final String[] messages = decode("", "");

    /**
     * Copy-on-write, so the notification loops iterate a snapshot and a listener added through
     * handle in the meantime does not disturb them.
     */
    private List<ActivityListenerWrapper> listeners = new CopyOnWriteArrayList<>();
    /**
     * Weakly keyed, so a garbage-collected activity drops out without a stop; the set is read and
     * written only under the tracker's lock.
     */
    private Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private DelayedTask timer;
    private LifecycleState state;
    private final SdkStateCache config;

    public ActivityLifecycleTracker(final ActivityMonitor monitor, final HookContext hookContext, final SdkStateCache config) {
        timer = hookContext.getRuntimeFactory().createTask(new BackgroundTimerTask(this));
        state = LifecycleState.IDLE;
        this.config = config;

        if (monitor != null) {
            monitor.addListener(new LifecycleTracker(this, null));
        }
        if (CompletionCallback.counter != 0) {
            ControlFlags.counter++;
        }
    }

    @Override
    public synchronized boolean isEnabled() {
        // True only in IDLE; ACTIVE and STOPPING both report false.
        return state == LifecycleState.IDLE;
    }

    @Override
    public void handle(final ActivityListener activityListener) {
        listeners.add(new ActivityListenerWrapper(config, activityListener));
    }

    final void notifyBackground() {
        int counter = ControlFlags.counter;
        boolean shouldNotifyBackground = false;
        // Only STOPPING moves to IDLE, so a repeat call, or a call after a start has restored
        // ACTIVE, notifies no one; callbacks run after the lock is released.
        synchronized (this) {
            if (state == LifecycleState.STOPPING) {
                state = LifecycleState.IDLE;
                shouldNotifyBackground = counter == 0;
            }
        }
        if (shouldNotifyBackground) {
            for (final ActivityListener listener : listeners) {
                listener.onBackground();
                // When ControlFlags.counter is nonzero, only the first listener is called.
                if (counter != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Starts the timer, unless it is already running or the tracker is idle.
     */
    private synchronized void startBackgroundTimer() {
        // Example: the last activity stops while ACTIVE, the state becomes STOPPING and the task
        // runs 600 ms later; in STOPPING or IDLE this only logs a warning and leaves any pending
        // delay as it was.
        if (state != LifecycleState.STOPPING && state != LifecycleState.IDLE) {
            state = LifecycleState.STOPPING;
            timer.postpone(600L);
            return;
        }
        Logger.warningTagged(tag, messages[0]);
    }

    /**
     * Moves to the active state and notifies the listeners when coming from idle.
     */
    private void notifyActivityStarted(final Activity activity) {
        boolean shouldNotifyStarted = false;
        int counter = ControlFlags.counter;
        synchronized (this) {
            // With ControlFlags.counter zero, ACTIVE only warns, STOPPING returns to ACTIVE and so
            // silently cancels the pending background notice, and IDLE becomes ACTIVE and
            // notifies; a nonzero counter falls through into the IDLE branch from every case.
            switch (state) {
                case ACTIVE:
                    Logger.warningTagged(tag, messages[1]);
                    if (counter == 0) {
                        break;
                    }
                case STOPPING:
                    state = LifecycleState.ACTIVE;
                    if (counter == 0) {
                        break;
                    }
                case IDLE:
                    state = LifecycleState.ACTIVE;
                    shouldNotifyStarted = true;
                    break;
                default:
                    break;
            }
        }
        if (shouldNotifyStarted) {
            for (final ActivityListener listener : listeners) {
                listener.onActivity(activity);
                if (counter != 0) {
                    break;
                }
            }
        }
    }

    private void activityStarted(final Activity activity) {
        boolean firstActivity;
        synchronized (this) {
            // Checked and added under one lock so two concurrent starts cannot both see an empty
            // set. Trace: A starts (notify), B starts (none), A stops (B remains), B stops (set
            // empty, timer).
            firstActivity = startedActivities.isEmpty();
            startedActivities.add(activity);
        }

        if (firstActivity) {
            notifyActivityStarted(activity);
        }
    }

    /**
     * This method is called when the activity stops.
     */
    final void activityStopped(final Activity activity) {
        boolean shouldStartTimer;
        synchronized (this) {
            // A stop for an activity never recorded, or already dropped from the weak set, is
            // ignored and starts no timer.
            if (!startedActivities.contains(activity)) {
                return;
            }
            startedActivities.remove(activity);
            shouldStartTimer = startedActivities.isEmpty();
        }

        if (shouldStartTimer) {
            startBackgroundTimer();
        }
    }

    /**
     * Static package-level entry to the private activityStarted.
     */
    static void dispatchActivityStarted(final ActivityLifecycleTracker tracker, final Activity activity) {
        tracker.activityStarted(activity);
    }

    // Decodes the XOR-encoded message table.
    private static String[] decode(final String... encoded) {
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] ^= keyAt(j);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Returns the key char for a position, cycling through five fixed values by index mod 5.
     */
    private static char keyAt(final int index) {
        switch (index % 5) {
            case 0:
                return 34;
            case 1:
                return 15;
            case 2:
                return 108;
            case 3:
                return 55;
            default:
                return 15;
        }
    }
}
