package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Stand-in for the library's native method-hooking engine, which no JVM can run. It reports hooking as
 * unsupported, so the library takes its Application.ActivityLifecycleCallbacks path; the install calls do
 * nothing, and a dispatched call simply invokes the original method.
 */
public class DeviceHookSupport {
    public static String hookTag = "";

    public static boolean isSupported() {
        return false;
    }

    public static boolean isHookingSupported() {
        return false;
    }

    public static void hook(Method method, Object hook) {
    }

    public static void installHook(Method method, Object hook) {
    }

    public static void installActivityHook(Method method, Object hook) {
    }

    public static void markActivityHooked() {
    }

    public static void markActivityUnhooked() {
    }

    public static Object dispatch(Object target, Method method, Object... args) {
        try {
            return method.invoke(target, Arrays.copyOf(args, method.getParameterTypes().length));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
