package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the app's ClassLoader and tells its listeners of the class of each view it prepares.
 */
public class ClassLoaderHelper {
    private final ViewBinder binder;
    private final ClassLoader classLoader;
    private final HookContext context;
    /**
     * Copy-on-write, so a listener added while prepare is looping cannot raise
     * ConcurrentModificationException.
     */
    private final List<ClassLoadListener> listeners = new CopyOnWriteArrayList<>();

    public ClassLoaderHelper(ViewBinder binder, ClassLoader classLoader, HookContext context) {
        this.binder = binder;
        this.classLoader = classLoader;
        this.context = context;
    }

    /**
     * Each listener gets the view's runtime class, not its declared type. With no listeners,
     * nothing happens.
     */
    public void prepare(View view) {
        for (ClassLoadListener listener : listeners) {
            listener.onClassLoaded(view.getClass());
        }
    }

    /** Whether a view gets a ChildViewCollector (children laid out by index); no view does. */
    public static boolean handles(View view) {
        return false;
    }

    public void addListener(ClassLoadListener listener) {
        listeners.add(listener);
    }
}
