/*
 * dispatch passes a method name and its arguments straight to the MethodProxy's call.
 */
package com.apptimize;

class RequestDispatcher {
    static final String TAG = RequestDispatcher.class.getSimpleName();

    private final MethodProxy proxy;
    private final Invocation invocation;

    RequestDispatcher(MethodProxy proxy, Invocation invocation) {
        this.proxy = proxy;
        this.invocation = invocation;
    }

    public void dispatch(String methodName, Object... args) {
        proxy.call(methodName, args);
    }
}
