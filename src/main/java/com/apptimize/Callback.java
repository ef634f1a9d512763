/*
 * Contract for a keyed result handler with a default value, cacheability, and delivery of the
 * result.
 */
package com.apptimize;

abstract class Callback<T> {
    public abstract String getKey();

    public abstract T getDefault();

    public abstract boolean isCacheable();

    public abstract void onResult(T result);
}
