package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the app's view classes through the app's ClassLoader and tells its listeners of each class it meets.
 */
public class ClassLoaderHelper {
    private final ViewBinder binder;
    private final ClassLoader classLoader;
    private final HookContext context;
    private final List<ClassLoadListener> listeners = new CopyOnWriteArrayList<>();

    public ClassLoaderHelper(ViewBinder binder, ClassLoader classLoader, HookContext context) {
        this.binder = binder;
        this.classLoader = classLoader;
        this.context = context;
    }

    public void prepare(View view) {
        for (ClassLoadListener listener : listeners) {
            listener.onClassLoaded(view.getClass());
        }
    }

    /** Views whose children are laid out by index (lists with recycled children) get a ChildViewCollector. */
    public static boolean handles(View view) {
        return false;
    }

    public void addListener(ClassLoadListener listener) {
        listeners.add(listener);
    }
}
