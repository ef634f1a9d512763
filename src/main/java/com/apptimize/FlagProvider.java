/*
 * Supplies a boolean through get(); what it reports depends on each implementation.
 */
package com.apptimize;

public interface FlagProvider {
    boolean get();
}
