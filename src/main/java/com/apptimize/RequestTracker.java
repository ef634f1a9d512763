/*
 * Coordinates threads that wait for URI downloads on behalf of an ImageManager. awaitResponse
 * blocks the caller on a one-shot latch for the URI, creating the latch if needed, unless the URI
 * is already recorded as complete. markComplete records the URI, removes and releases its latch,
 * and reports a completion event. storeResponse writes a body to disk and then marks it complete,
 * and flushPending passes the completed set to the bitmap store. Both collections are guarded by
 * this object's monitor, while blocking and event sending happen outside it.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class RequestTracker {
    private static final String lookupStrings[];
    /**
     * Holds at most one latch per URI. The entry is removed on completion, so later waits for that
     * URI are answered by pendingUris instead.
     */
    private final Map<URI, CountDownLatch> latches;
    /**
     * markComplete adds to this set and awaitResponse checks it first. The whole set is handed to
     * bitmapStore.commit.
     */
    private final Set<URI> pendingUris;
    final ImageManager loader;

    RequestTracker(ImageManager loader) {
        this.loader = loader;
        this.latches = new HashMap<>();
        this.pendingUris = new HashSet<>();
    }

    /**
     * Returns true when the hook context's controller reports the service disabled. The URI does
     * not affect the result.
     */
    public boolean isNetworkDisabled(URI url) {
        return !this.loader.hookContext.getController().isServiceEnabled();
    }

    public void awaitResponse(URI uri) {
        int i = ImageManager.instanceCount;
        CountDownLatch latch;
        synchronized (this) {
            // The completed-check and the latch lookup share one lock, so two threads waiting on
            // the same URI get the same latch. A URI completed earlier returns at once without
            // blocking.
            if (this.pendingUris.contains(uri)) return;
            latch = this.latches.get(uri);
            if (latch == null) {
                latch = new CountDownLatch(1);
                this.latches.put(uri, latch);
            }
        }
        // The latch is registered before the fetch request goes out. A completion that arrives
        // quickly therefore still finds the latch and releases this waiter. Each waiter that
        // reaches this point sends its own request.
        if (this.loader.fetchRequestSender != null) this.loader.fetchRequestSender.dispatch(lookupStrings[2], uri.toString());
        // Waits until the count reaches zero. An interrupt is logged, and whether waiting then
        // resumes depends on the ImageManager.instanceCount value read on entry.
        while (latch.getCount() != 0L) {
            try {
                latch.await();
                continue;
            } catch (InterruptedException e) {
                Logger.warningTagged(ImageManager.TAG, lookupStrings[1], e);
                if (i == 0) {
                    continue;
                }
            }
            break;
        }
    }

    public void markComplete(URI uri) {
        CountDownLatch latch;
        int i = ImageManager.instanceCount;
        synchronized (this) {
            // The URI is recorded before its latch is released. A thread that calls awaitResponse
            // after this point sees it in pendingUris and returns without creating a new latch.
            this.pendingUris.add(uri);
            latch = this.latches.get(uri);
            this.latches.remove(uri);
        }
        if (latch != null) {
            // Counting down outside the lock wakes every thread blocked on this URI's latch. When
            // no one was waiting, the latch is null and this step is skipped.
            latch.countDown();
        }
        // The completion event carries the loader's elapsed time and the URI as text, and is sent
        // only when a completion sender is set.
        if (this.loader.completionSender != null) this.loader.completionSender.appendEvent(lookupStrings[0], this.loader.getElapsedTime(), uri.toString());
        if (i != 0) {
            CompletionCallback.counter++;
        }
    }

    void storeResponse(URI uri, byte[] responseBody) {
        // The body is written only when the bitmap store reports the URI as remote or the service
        // is enabled. Otherwise nothing is written, and the URI is not marked complete here.
        if (this.loader.bitmapStore.isRemote(uri) || this.loader.hookContext.getController().isServiceEnabled()) {
            this.loader.bitmapStore.writeToDisk(uri, responseBody);
            this.loader.requestTracker.markComplete(uri);
        }
    }

    /**
     * Being synchronized on this object keeps markComplete from adding to the set while commit is
     * using it.
     */
    private synchronized void flushPending() {
        if (this.loader.hookContext.getController().isServiceEnabled() || (this.loader.listener != null && this.loader.listener.isActive())) {
            this.loader.bitmapStore.commit(this.pendingUris);
        }
    }

    static {
        // Fills three slots in three passes. Initial state -1 stores slot 0, state 0 stores slot
        // 1, and state 1 stores slot 2 and publishes the array. In each pass, every character is
        // XORed with one of five values chosen by its position modulo 5.
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String text = "";
        int nextState = -1;
        decode:
        while (true) {
            int state = nextState;
            char[] dataChars = text.toCharArray();
            int dataLength = dataChars.length;
            int groupIndex = 0;
            boolean decodeNext = dataLength == 1;
            while (true) {
                if (decodeNext) {
                    int cipherKey;
                    switch (groupIndex % 5) {
                        case 0:
                            cipherKey = 25;
                            break;
                        case 1:
                            cipherKey = 117;
                            break;
                        case 2:
                            cipherKey = 44;
                            break;
                        case 3:
                            cipherKey = 29;
                            break;
                        default:
                            cipherKey = 104;
                            break;
                    }
                    dataChars[groupIndex] = (char) (dataChars[groupIndex] ^ cipherKey);
                    groupIndex++;
                    decodeNext = false;
                    continue;
                }
                if (dataLength <= groupIndex) {
                    String value = new String(dataChars).intern();
                    switch (state) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            text = "";
                            nextState = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            lookupStrings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            text = "";
                            nextState = 0;
                            continue decode;
                    }
                }
                decodeNext = true;
            }
        }
    }

    /**
     * Lets other classes in the package trigger the private, synchronized flushPending on a given
     * tracker.
     */
    static void flushPendingFor(RequestTracker tracker) {
        tracker.flushPending();
    }
}
