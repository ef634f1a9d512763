package com.apptimize;

import java.util.ArrayList;

class RootedComponentList extends ArrayList<PathElement>
{
    final ViewBindingManager owner;
    final PathElement rootMarker;
    
    RootedComponentList(final ViewBindingManager owner, final PathElement rootMarker) {
        super();
        this.owner = owner;
        this.rootMarker = rootMarker;
        this.add(rootMarker);
    }
}
