/*
 * Collects named reflective methods for one target, then build wraps them in a MethodProxy,
 * registers that proxy through a MethodRegistry under a name built from the target's class name,
 * and builds an Invocation against the controller. The resulting RequestDispatcher pairs the proxy
 * with that invocation. addMethod calls are expected before build, which returns null if the
 * MethodProxy method it looks up is absent.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodProxyBuilder {
    private Object target;
    private Map<String, Method> methods = new HashMap<>();

    // XOR-encoded strings, decoded once when the class is loaded.
    private static final String[] STRINGS = { decode(""), decode(""), decode("") };

    /**
     * Each character is XORed with a key picked by its position modulo five, so the output has the
     * input's length; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public MethodProxyBuilder(Object target) {
        this.target = target;
    }

    public MethodProxyBuilder addMethod(String name, Method method) {
        // Access checks are switched off here so that non-public methods can be called later
        // through the proxy; adding a name twice replaces the earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    public RequestDispatcher build(SdkController controller) {
        try {
            MethodProxy proxy = new MethodProxy(target, methods);
            MethodRegistry registry = new MethodRegistry(proxy);
            Invocation invocation = registry.setName(target.getClass().getName() + STRINGS[2]).addMethod(
                    STRINGS[1], MethodProxy.class.getDeclaredMethod("", String.class, Object[].class)).build(controller);
            return new RequestDispatcher(proxy, invocation);
        } catch (NoSuchMethodException e) {
            Logger.errorTagged(RequestDispatcher.TAG, STRINGS[0], e);
        }
        return null;
    }
}
