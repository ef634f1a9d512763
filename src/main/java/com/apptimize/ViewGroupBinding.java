/*
 * A ViewNode for a ViewGroup; it passes its owner, position and binder straight to the base class.
 */
package com.apptimize;

import android.view.ViewGroup;

public class ViewGroupBinding extends ViewNode {
    public ViewGroupBinding(ViewGroup view, BoundElement owner, Integer position, ViewBinder binder) {
        super(view, owner, position, binder);
    }
}
