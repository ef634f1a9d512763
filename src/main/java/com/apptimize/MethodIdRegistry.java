/*
 * A static concurrent map from numeric method id to reflected Method; lookup returns null for an
 * unknown id.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MethodIdRegistry {
    private static final Map<Long, Method> methods = new ConcurrentHashMap<>();

    static Method lookup(long methodId) {
        return methods.get(methodId);
    }
}
