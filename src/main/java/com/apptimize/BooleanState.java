/*
 * Exposes three independent yes-or-no status queries on a single object to callers.
 */
package com.apptimize;

public interface BooleanState
{
    boolean isActive();
    boolean isReady();
    boolean isEnabled();
}
