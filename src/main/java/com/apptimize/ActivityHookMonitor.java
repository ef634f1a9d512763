/*
 * Watches activity lifecycle events by installing method hooks on Activity through
 * DeviceHookSupport, and passes each event on to registered listeners. The constructor installs
 * four hooks on Activity methods, each hook object holding a reference back to this monitor.
 * onActivity later hooks one method on the concrete activity class and one on Activity that takes
 * a Bundle. The package-private notify methods deliver a single event to the listeners in
 * registration order. A second listener kind goes to a LifecycleHookRegistry, which exists only
 * when hooking is supported. The method names and log messages come from a string table that the
 * static initializer builds before any instance can exist.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityHookMonitor implements ActivityMonitor
{
    /**
     * The listener list is created before the support check, so addListener works even where
     * hooking is unsupported. In that case the constructor returns early, installs no hooks and
     * leaves bridge null.
     */
    public ActivityHookMonitor(final ClassLoader classLoader) {
        super();
        this.listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();
        if (!DeviceHookSupport.isSupported()) {
            Logger.notice(ActivityHookMonitor.tag, String.format(ActivityHookMonitor.strings[8]));
            return;
        }
        // If a method lookup fails inside registerHooks, the error is only logged and the registry
        // below is still created.
        this.registerHooks();
        this.bridge = new LifecycleHookRegistry(classLoader);
    }
    
    /**
     * Each of the four lookups names a no-argument Activity method from the string table and gets
     * its own hook object bound to this monitor. All four share one try block. If a lookup throws
     * NoSuchMethodException, the hooks installed before it stay in place, the later ones are
     * skipped, and the error is only logged.
     */
    private void registerHooks() {
        try {
            DeviceHookSupport.hook(MethodLookup.findMethod(Activity.class, ActivityHookMonitor.strings[5], new Class[0]), new FirstActivityHook(this));
            DeviceHookSupport.hook(MethodLookup.findMethod(Activity.class, ActivityHookMonitor.strings[3], new Class[0]), new SecondActivityHook(this));
            DeviceHookSupport.hook(MethodLookup.findMethod(Activity.class, ActivityHookMonitor.strings[7], new Class[0]), new ThirdActivityHook(this));
            DeviceHookSupport.hook(MethodLookup.findMethod(Activity.class, ActivityHookMonitor.strings[4], new Class[0]), new FourthActivityHook(this));
        }
        catch (NoSuchMethodException ex) {
            Logger.error(ActivityHookMonitor.tag, ActivityHookMonitor.strings[6], ex);
        }
    }
    
    @Override
    public void onActivity(final Activity activity) {
        try {
            DeviceHookSupport.hook(MethodLookup.findMethod(activity.getClass(), ActivityHookMonitor.strings[0], new Class[0]), new SubclassActivityHook(this));
            DeviceHookSupport.hook(MethodLookup.findMethod(Activity.class, ActivityHookMonitor.strings[2], Bundle.class), new BundleActivityHook(this));
        }
        catch (NoSuchMethodException ex) {
            Logger.error(ActivityHookMonitor.tag, ActivityHookMonitor.strings[1], ex);
        }
    }
    
    @Override
    public void addListener(final ActivityLifecycleListener activityLifecycleListener) {
        this.listeners.add(activityLifecycleListener);
    }
    
    @Override
    public void addLifecycleListener(final LifecycleListener lifecycleListener) {
        if (this.bridge != null) {
            this.bridge.addListener(lifecycleListener);
        }
    }
    
    /**
     * stopFlag is copied once before the loop. When it is nonzero, only the first registered
     * listener receives the event; otherwise every listener does. An exception thrown by a
     * listener propagates out of this method and the remaining listeners are skipped.
     */
    final void notifyCreated(final Activity activity) {
        final int stopFlag = ActivityHookMonitor.stopFlag;
        final Iterator<ActivityLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onActivityCreated(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }
    
    /**
     * Same delivery rule as notifyCreated, applied to the started event.
     */
    final void notifyStarted(final Activity activity) {
        final int stopFlag = ActivityHookMonitor.stopFlag;
        final Iterator<ActivityLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onActivityStarted(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }
    
    /**
     * Same delivery rule as notifyCreated, applied to the destroyed event.
     */
    final void notifyDestroyed(final Activity activity) {
        final int stopFlag = ActivityHookMonitor.stopFlag;
        final Iterator<ActivityLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onActivityDestroyed(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }
    
    /**
     * Same delivery rule as notifyCreated, applied to the paused event.
     */
    final void notifyPaused(final Activity activity) {
        final int stopFlag = ActivityHookMonitor.stopFlag;
        final Iterator<ActivityLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onActivityPaused(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }
    
    /**
     * Same delivery rule as notifyCreated, applied to the stopped event.
     */
    final void notifyStopped(final Activity activity) {
        final int stopFlag = ActivityHookMonitor.stopFlag;
        final Iterator<ActivityLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onActivityStopped(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }
    
    /**
     * Same delivery rule as notifyCreated, applied to the resumed event.
     */
    final void notifyResumed(final Activity activity) {
        final int stopFlag = ActivityHookMonitor.stopFlag;
        final Iterator<ActivityLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onActivityResumed(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }
    
    /**
     * Holds the simple class name, which is assigned only at the end of the static initializer and
     * used as the log tag.
     */
    static final String tag;
    /**
     * Stays null when hooking is unsupported, and addLifecycleListener checks for that case.
     */
    private LifecycleHookRegistry bridge;
    /**
     * The copy-on-write list lets each notify loop iterate over a snapshot without locking, while
     * addListener runs concurrently.
     */
    private List<ActivityLifecycleListener> listeners;
    /**
     * This field is public and mutable. Each notify method reads it once at entry, so a change
     * made by a listener during a loop takes effect only from the next event.
     */
    public static int stopFlag;
    /**
     * Has nine slots, all filled by the static initializer. Indices 0 to 8 are read by the hook
     * lookups and the log calls.
     */
    private static final String[] strings;

    // Decodes the string table and sets the log tag
    static {
        // A state machine fills the table one slot at a time. state starts at -1 and writes slot
        // 0. Each finished string is stored at index, after which index and state advance
        // together, until state 7 writes slot 8.
        String[] table = new String[9];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        decode: while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            // Only a one-character input goes straight to the transform phase. Any other length
            // first reaches the end-of-input check below.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        // Each character is XORed with one of five keys chosen by its position
                        // modulo 5. For example, positions 0 and 5 both use the first key.
                        switch (position % 5) {
                            case 0:
                                key = 6;
                                break;
                            case 1:
                                key = 99;
                                break;
                            case 2:
                                key = 60;
                                break;
                            case 3:
                                key = 98;
                                break;
                            default:
                                key = 41;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        // limit is nonzero for any nonempty input, so the inner loop handles one
                        // character and returns to the outer phase switch.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    phase = 1;
                    continue;
                }
                // Once position reaches limit, the buffer is turned into an interned string, and
                // current decides which slot it fills and what is read next.
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = table;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = table;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = table;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = table;
                            index = 5;
                            encoded = "";
                            state = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = table;
                            index = 6;
                            encoded = "";
                            state = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = table;
                            index = 7;
                            encoded = "";
                            state = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = table;
                            index = 8;
                            encoded = "";
                            state = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            // The table is published to strings, and tag is set, only after the
                            // last slot has been written.
                            strings = table;
                            tag = ActivityHookMonitor.class.getSimpleName();
                            break decode;
                        default:
                            target[index] = value;
                            target = table;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }
}
