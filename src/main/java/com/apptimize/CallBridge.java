/*
 * Resolves the numeric method id through MethodIdRegistry.lookup, then passes the resolved value,
 * the target and all eight arguments unchanged to DeviceHookSupport.dispatch and returns its
 * result.
 */
package com.apptimize;

public class CallBridge {

    public static Object invoke(
            Object target, long methodId,
            Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
        return DeviceHookSupport.dispatch(target, MethodIdRegistry.lookup(methodId), arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

}
