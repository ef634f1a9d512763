/*
 * Calls methods on a target by name, using a map of reflected methods; start, stop and reset do
 * nothing, and elapsed time comes from the target when it is a SyncedComponent, else 0.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

class MethodProxy implements SyncedComponent {
    private final Object target;
    private final Map<String, Method> methods;

    MethodProxy(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = methods;
    }

    void call(String methodName, Object[] args) {
        try {
            // An unknown name gives a null Method, and the resulting NullPointerException is
            // caught and rethrown like any other; errors inside the method arrive wrapped in
            // InvocationTargetException.
            methods.get(methodName).invoke(target, args);
        } catch (Throwable thrown) {
            // rethrow never returns; the throw statement only lets this branch end.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, leaves unwrapped.
        throw (T) thrown;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

    @Override
    public long getElapsedTime() {
        return target instanceof SyncedComponent ? ((SyncedComponent) target).getElapsedTime() : 0;
    }
}
