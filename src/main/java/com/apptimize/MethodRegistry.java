/*
 * Collects named reflective methods for a component and builds an Invocation registered with the
 * SDK controller. The name defaults to the target's class name and can be replaced before build.
 * Added methods are made accessible at once, and a repeated method name replaces the earlier
 * entry.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodRegistry {
    private SyncedComponent target;
    private Map<String, Method> methods;
    private String name;

    public MethodRegistry(SyncedComponent target) {
        this.target = target;
        this.name = target.getClass().getName();
        this.methods = new HashMap<>();
    }

    public MethodRegistry setName(String name) {
        this.name = name;
        return this;
    }

    public MethodRegistry addMethod(String methodName, Method method) {
        method.setAccessible(true);
        methods.put(methodName, method);
        return this;
    }

    public Invocation build(SdkController controller) {
        Invocation invocation = new Invocation(target, controller, name, methods);
        controller.addHandler(name, invocation);
        return invocation;
    }
}
