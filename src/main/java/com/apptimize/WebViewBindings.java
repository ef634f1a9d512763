package com.apptimize;

/** WebViews take the properties of the classes they extend; none of their own are written. */
public class WebViewBindings {
    public static void register(BindingRegistry registry) {
    }
}
