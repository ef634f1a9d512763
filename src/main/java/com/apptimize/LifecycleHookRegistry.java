/*
 * Installs method hooks on fragment classes found through a given class loader and passes the
 * resulting fragment events on to registered LifecycleListeners. The constructor binds hooks on
 * each candidate fragment base class that loads, and hookOnCreateView adds a view-creation hook
 * for one fragment's concrete class. Missing classes or methods are logged rather than thrown,
 * with at most one tagged warning per registry.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleHookRegistry {

    static final String TAG = ActivityHookMonitor.class.getSimpleName();
    private List<LifecycleListener> listeners;
    private boolean warned;

    public LifecycleHookRegistry(ClassLoader classLoader) {
        final int stop = ActivityHookMonitor.stopFlag;
        // A copy-on-write list lets addListener run while a dispatch loop iterates. Each loop
        // walks the snapshot taken when it began, so a listener added mid-dispatch is first called
        // on a later event.
        listeners = new CopyOnWriteArrayList<LifecycleListener>();
        warned = false;

        // Without hooking support no hooks are installed, but the registry still accepts
        // listeners.
        if (!DeviceHookSupport.isHookingSupported()) {
            Logger.warning(TAG, String.format(names[9]));
            return;
        }

        boolean foundVendorFragmentSupport = false;

        // Both candidate class names are tried in turn, and every one that loads gets its own set
        // of hooks.
        for (final String fragmentSupportClass : new String[]{names[8], names[7]}) {
            try {
                Class<?> supportFragmentClass = classLoader.loadClass(fragmentSupportClass);
                bindHooks(supportFragmentClass);
                foundVendorFragmentSupport = true;
            } catch (ClassNotFoundException e) {
                // A missing class is reported only if no earlier candidate loaded and the name is
                // not names[6].
                if (!foundVendorFragmentSupport && !fragmentSupportClass.equals(names[6])) {
                    warnOnce();
                    Logger.debug(TAG, names[5] + fragmentSupportClass, e);
                }
            }
            if (stop != 0) {
                break;
            }
        }
    }

    /**
     * The four lookups run in order, and the first missing method ends the attempt. Hooks
     * installed before it stay in place, and the rest are not installed.
     */
    private void bindHooks(final Class<?> baseFragmentClass) {
        try {
        	DeviceHookSupport.installActivityHook(MethodLookup.findMethod(baseFragmentClass, names[1], Activity.class), new ActivityEventHook(this));
        	DeviceHookSupport.installHook(MethodLookup.findMethod(baseFragmentClass, names[3]), new MethodForwarder(this));
        	DeviceHookSupport.installHook(MethodLookup.findMethod(baseFragmentClass, names[2]), new FragmentCallbackHook(this));
        	DeviceHookSupport.installHook(MethodLookup.findMethod(baseFragmentClass, names[4]), new FragmentStateHook(this));
		} catch (final NoSuchMethodException e) {
			warnOnce();
        	Logger.error(TAG, names[0], e);
		}
	}

	/**
	 * Hooks the view-creation method of the given fragment's class.
	 *
	 * @param fragment The fragment whose class is hooked
	 */
	final void hookOnCreateView(final Object fragment) {
		try {
			// The lookup uses the fragment's runtime class and the (LayoutInflater, ViewGroup,
			// Bundle) signature. A null fragment throws NullPointerException here, and it is not
			// caught.
			DeviceHookSupport.installHook(MethodLookup.findMethod(fragment.getClass(), names[11], LayoutInflater.class, ViewGroup.class, Bundle.class), new ViewEventHook(this));
		} catch (final NoSuchMethodException e) {
			warnOnce();

			Logger.error(TAG, names[10], e);
		}
	}

	/**
	 * The warned flag limits the tagged warning to one per registry instance, however many lookups
	 * fail.
	 */
	private void warnOnce() {
    	if (!warned) {
			Logger.warningTagged(TAG, names[12]);

    		warned = true;
		}
	}

	private void dispatchActivityEvent(Object fragment, Activity activity) {
    	final int stop = ActivityHookMonitor.stopFlag;
		// Listeners are called in registration order on the caller's thread.
		for (final LifecycleListener listener : this.listeners) {
			listener.onActivityEvent(fragment, activity);
			if (stop != 0) {
				break;
			}
		}
	}

	final void dispatchResume(Object fragment) {
    	final int stop = ActivityHookMonitor.stopFlag;
		for (final LifecycleListener listener : this.listeners) {
			listener.onResume(fragment);
			if (stop != 0) {
				break;
			}
		}
	}

	private void dispatchDestroy(Object fragment) {
    	final int stop = ActivityHookMonitor.stopFlag;
		for (final LifecycleListener listener : this.listeners) {
			listener.onDestroy(fragment);
			if (stop != 0) {
				break;
			}
		}
	}

	final void dispatchPause(Object fragment) {
    	final int stop = ActivityHookMonitor.stopFlag;
		for (final LifecycleListener listener : this.listeners) {
			listener.onPause(fragment);
			if (stop != 0) {
				break;
			}
		}
	}

	private void dispatchViewEvent(Object fragment, View view) {
    	final int stop = ActivityHookMonitor.stopFlag;
		for (final LifecycleListener listener : this.listeners) {
			listener.onViewEvent(fragment, view);
			if (stop != 0) {
				break;
			}
		}
	}

	/**
	 * Duplicates are not filtered, so a listener added twice is called twice per event.
	 */
	public void addListener(LifecycleListener lifecycleListener){
    	listeners.add(lifecycleListener);
	}

	private static final String[] names;

	// Decodes the obfuscated names.
	static {
		final String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
		final String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			final char[] chars = encoded[index].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int key;
				switch (i % 5) {
					case 0:
						key = 90;
						break;
					case 1:
						key = 27;
						break;
					case 2:
						key = 114;
						break;
					case 3:
						key = 2;
						break;
					default:
						key = 112;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		names = decoded;
	}
}
