package com.apptimize;

import java.util.ArrayList;

class RootedComponentList extends ArrayList<PathElement>
{
    final ViewBindingManager owner;
    final PathElement rootComponent;
    
    RootedComponentList(final ViewBindingManager owner, final PathElement rootComponent) {
        super();
        this.owner = owner;
        this.rootComponent = rootComponent;
        this.add(rootComponent);
    }
}
