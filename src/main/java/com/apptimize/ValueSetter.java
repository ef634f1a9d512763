/*
 * Sets an integer value on a target object of any type.
 */
package com.apptimize;

public interface ValueSetter {
    void setValue(Object target, int value);
}
