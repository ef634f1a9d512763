/*
 * Pairs a method name with the argument array of one call to it.
 */
package com.apptimize;

class CallRecord {
    final String methodName;
    final Object[] args;

    CallRecord(String methodName, Object[] args) {
        this.methodName = methodName;
        this.args = args;
    }
}
