/*
 * Pairs a per-path ReentrantLock with an OS file lock. The outermost lock() in a thread takes the
 * in-process lock, opens the file read-write and takes a FileChannel lock; nested calls only raise
 * the hold count. unlock() releases the channel lock and closes the file only when the outermost
 * hold is given up.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock over a file shared by every process of the app; reentrant within this process.
 * All instances over the same path share one in-process lock.
 */
public class FileStorageLock implements StorageLock {
    private static final Map<String, Holder> holders = new HashMap<>();

    private final File file;
    private final Holder holder;

    private static final class Holder {
        final ReentrantLock lock = new ReentrantLock();
        RandomAccessFile access;
        FileLock fileLock;
    }

    public FileStorageLock(File file) {
        this.file = file;
        // Synchronizing on the map keeps two constructors for one path from creating two Holders.
        synchronized (holders) {
            Holder h = holders.get(file.getAbsolutePath());
            if (h == null) {
                h = new Holder();
                holders.put(file.getAbsolutePath(), h);
            }
            this.holder = h;
        }
    }

    @Override
    public void lock() throws IOException {
        holder.lock.lock();
        // For a directory, which RandomAccessFile cannot open, only the in-process lock is held.
        if (holder.lock.getHoldCount() > 1 || file.isDirectory()) {
            return;
        }
        try {
            holder.access = new RandomAccessFile(file, "rw");
            // FileChannel.lock blocks until no other process holds a lock on the file.
            holder.fileLock = holder.access.getChannel().lock();
        } catch (IOException | RuntimeException e) {
            // On failure, anything opened is closed and the in-process hold is dropped, so the
            // lock is not left held. A RuntimeException is rethrown wrapped in an IOException.
            release();
            holder.lock.unlock();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    @Override
    public void unlock() {
        // Only the outermost hold releases the file. After lock, lock, the first unlock sees 2 and
        // keeps the file lock; the second sees 1 and releases it. From a thread holding nothing,
        // ReentrantLock.unlock throws IllegalMonitorStateException.
        if (holder.lock.getHoldCount() == 1) {
            release();
        }
        holder.lock.unlock();
    }

    /**
     * The fields are cleared in finally, so a failed close still leaves the holder ready for the
     * next open.
     */
    private void release() {
        try {
            if (holder.fileLock != null) {
                holder.fileLock.release();
            }
            if (holder.access != null) {
                holder.access.close();
            }
        } catch (IOException ignored) {
        } finally {
            holder.fileLock = null;
            holder.access = null;
        }
    }
}
