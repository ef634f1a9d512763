/*
 * Finds a declared method of any visibility by walking from the given class up its superclasses,
 * and makes the first match accessible.
 */
package com.apptimize;

import java.lang.reflect.Method;

class MethodLookup {
    static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // The subclass is tried first, so an override wins over a superclass version; interfaces
        // are not searched.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the method; the message holds just the
        // method name.
        throw new NoSuchMethodException(name);
    }
}
