/*
 * A ViewNode specialised to AdapterView, built from its owner, position and binder.
 */
package com.apptimize;

import android.widget.AdapterView;

public class AdapterViewBinding extends ViewNode {
    public AdapterViewBinding(AdapterView<?> view, BoundElement owner, Integer position, ViewBinder binder) {
        super(view, owner, position, binder);
    }
}
