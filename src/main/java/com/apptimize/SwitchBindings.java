/*
 * Registers a Switch's on and off labels as string view properties. Each label is read and written
 * through the Switch's own getter and setter.
 */
package com.apptimize;

import android.widget.Switch;

public class SwitchBindings {
    public static void register(BindingRegistry registry) {
        registry.register(ViewProperty.create("textOn", null, new StringConverter(),
                BaseViewBindings.<CharSequence, Switch>accessor(Switch.class, Switch::getTextOn, Switch::setTextOn)));
        registry.register(ViewProperty.create("textOff", null, new StringConverter(),
                BaseViewBindings.<CharSequence, Switch>accessor(Switch.class, Switch::getTextOff, Switch::setTextOff)));
    }
}
