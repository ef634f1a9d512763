/*
 * Listens for the result of one tag fetch among several that share a countdown. A successful
 * result adds the tags to the fetch task's owner and decrements the shared counter. The report
 * that brings the counter to zero notifies the owner with the completion callback. On failure, the
 * counter moves only under the CONTINUE policy, after a warning. Under any other policy, a failed
 * fetch holds completion back.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class FetchCallback implements TagFetchListener {
    final FetchTask fetchTask;
    /**
     * decrementAndGet is atomic, so even with reports on different threads only the report that
     * moves the count from 1 to 0 triggers completion. For example, with 3 fetches the third
     * report completes.
     */
    final AtomicInteger fetchesRemaining;
    final CompletionCallback completionCallback;
    final FailurePolicy failurePolicy;

    /**
     * Warning logged for each failure tolerated under CONTINUE.
     */
    private final static String failureWarning = decode("");

    FetchCallback(FetchTask fetchTask, AtomicInteger fetchesRemaining, CompletionCallback completionCallback, FailurePolicy failurePolicy) {
        this.fetchTask = fetchTask;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy = failurePolicy;
    }

    /** Decodes an obfuscated string literal. */
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by its index modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 104;
                    break;
                case 1:
                    mask = 120;
                    break;
                case 2:
                    mask = 36;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void reportTags(String tagSetName, Set<String> tags) {
        fetchTask.owner.addTags(tagSetName, tags);
        if (fetchesRemaining.decrementAndGet() == 0) {
            fetchTask.owner.notifyComplete(completionCallback);
        }
    }

    @Override
    public void reportFailure(String reason) {
        if (failurePolicy == FailurePolicy.CONTINUE) {
            Logger.warningTagged(TagSetRegistry.FETCH, failureWarning);
            if (fetchesRemaining.decrementAndGet() == 0) {
                fetchTask.owner.notifyComplete(completionCallback);
            }
        }
    }
}
