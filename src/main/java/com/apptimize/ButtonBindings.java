package com.apptimize;

/** Buttons take the properties of the classes they extend; none of their own are written. */
public class ButtonBindings {
    /**
     * This does nothing, so calling it leaves any registry as it was.
     */
    public static void register(BindingRegistry registry) {
    }
}
