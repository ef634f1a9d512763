/*
 * A StorageLock whose lock and unlock do nothing, so callers run with no locking.
 */
package com.apptimize;

public class NoOpStorageLock implements StorageLock {
    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}
