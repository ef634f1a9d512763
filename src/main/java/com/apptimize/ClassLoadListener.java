/*
 * Keeps its owner; onClassLoaded receives each prepared view's class and does nothing with it.
 */
package com.apptimize;

class ClassLoadListener {
    final ViewBindingManager owner;

    ClassLoadListener(ViewBindingManager owner, Object unused) {
        this.owner = owner;
    }

    void onClassLoaded(Class<?> viewClass) {
    }
}
