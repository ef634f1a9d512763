/*
 * Base Supplier whose description defaults to the concrete class's name; it also holds two static
 * flags.
 */
package com.apptimize;

public abstract class SafeSupplier<T> implements Supplier<T> {
    public static boolean enabled;
    public static boolean flag;

    @Override
    public abstract T get();

    public String getDescription() {
        return getClass().getName();
    }
}
