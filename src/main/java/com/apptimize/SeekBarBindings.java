package com.apptimize;

/** SeekBars take the properties of the classes they extend; none of their own are written. */
public class SeekBarBindings {
    /**
     * Registers nothing, and the registry is not touched.
     */
    public static void register(BindingRegistry registry) {
    }
}
