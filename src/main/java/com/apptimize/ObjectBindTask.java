/*
 * Applies attributes and attaches listeners for an object once an activity is at hand.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ObjectBindTask extends ActivityAction {
    final ViewBindingManager owner;
    final Object object;
    final View root;
    final Integer position;

    ObjectBindTask(ViewBindingManager owner, Object object, View root, Integer position) {
        this.owner = owner;
        this.object = object;
        this.root = root;
        this.position = position;
    }

    @Override
    public void onActivity(Activity activity) {
        // With an eligible activity, attributes apply at the path of the holder found for the
        // object, root and position, and listeners get that holder.
        if (ViewBindingManager.isActivityEligible(this.owner, activity)) {
            ViewBinding holder = ViewBindingManager.getObjectHolder(this.owner, this.object, this.root, this.position);
            this.owner.manager.applyAttributes(holder.getPath());
            ViewBindingManager.attachListeners(this.owner, holder, this.root);
            // Returning here keeps the fallback below from also running.
            return;
        }
        // Otherwise attributes apply at the object's markers, and listeners are attached with no
        // holder.
        this.owner.manager.applyAttributes(ViewBindingManager.getObjectMarkers(this.owner, this.object, this.position));
        ViewBindingManager.attachListeners(this.owner, null, this.root);
    }
}
