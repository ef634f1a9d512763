package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes a value of type T on a target of type V, and exposes V's class and a reflected
 * Method.
 */
public interface ValueAccessor<T, V> {
    public Class<V> getValueType();
    public Method getMethod() throws NoSuchMethodException;
    public void setValue(V target, T value);
    public T getValue(V target);
}
