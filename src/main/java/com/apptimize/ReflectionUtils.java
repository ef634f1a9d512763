/*
 * Reflection helpers that find a method up the class chain, name a class and list a class's
 * instance field names.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;

final class ReflectionUtils {
    private ReflectionUtils() {
    }

    static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        // Tries the class itself and then each superclass, so inherited non-public methods are
        // found; interfaces are not searched, and null is returned when nothing matches.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                // setAccessible lets callers invoke the method even if it is not public.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    static String describe(Class<?> type) {
        return type.getName();
    }

    static String serialize(HookContext context, Class<?> type) {
        JSONArray fields = new JSONArray();
        // Lists only fields declared on this class, not inherited ones, and skips statics; fields
        // id and static TAG give ["id"].
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.put(field.getName());
            }
        }
        return fields.toString();
    }
}
