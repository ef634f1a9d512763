package com.apptimize;

import java.util.ArrayList;

class RootedComponentList extends ArrayList<ComparableValue>
{
    final ViewBindingManager owner;
    final ComparableValue rootComponent;
    
    RootedComponentList(final ViewBindingManager owner, final ComparableValue rootComponent) {
        super();
        this.owner = owner;
        this.rootComponent = rootComponent;
        this.add(rootComponent);
    }
}
