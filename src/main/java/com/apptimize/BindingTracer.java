/*
 * Logs at verbose level, under the view-node tag, a property's name joined directly to the method
 * used for it.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class BindingTracer {
    public static void trace(ViewProperty<?, ?, ?> property, Method method) {
        Logger.verboseTagged(ViewNode.TAG, property.getName() + method);
    }
}
