package com.apptimize;

import java.lang.reflect.Method;

/**
 * A bound element that also follows the Activity lifecycle and can bind view properties to
 * methods.
 */
public interface BindingNode extends BoundElement {

    /**
     * Called by the ViewBinder after it creates the node for a view.
     */
    void onAttach();

    void refreshState();

    /**
     * Called when an element that already has a binding is bound again.
     */
    void update(BoundElement owner, Integer position);

    void onResume();

    <S, T, V> void bindMethod(ViewProperty<S, T, V> binding, Method method);

    void onPause();

    void onStart();

    void markDetached();

}
