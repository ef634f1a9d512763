/*
 * A lock and unlock pair for storage; taking the lock can fail with an IOException.
 */
package com.apptimize;

import java.io.IOException;

public interface StorageLock {
    void lock() throws IOException;

    void unlock();
}
