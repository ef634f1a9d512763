/*
 * Contract for deciding on, checking and installing a hook on a method.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface HookGate {
    boolean shouldHook(boolean enabled);

    boolean isHooked();

    void hook(Method method, int index, boolean enabled);
}
