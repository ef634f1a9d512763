/*
 * An ArrayList of PathElement that starts with its root marker as element 0 and keeps a reference
 * to the ViewBindingManager that owns it.
 */
package com.apptimize;

import java.util.ArrayList;

class RootedMarkerList extends ArrayList<PathElement>
{
    final ViewBindingManager owner;
    final PathElement rootMarker;
    
    RootedMarkerList(final ViewBindingManager owner, final PathElement rootMarker) {
        super();
        this.owner = owner;
        this.rootMarker = rootMarker;
        this.add(rootMarker);
    }
}
