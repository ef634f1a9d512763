/*
 * Holds a mismatch report: a name, the checksum from a message and the local checksum. When run,
 * it posts a ChecksumMismatchTask that reads these fields, under the MessageDispatcher tag.
 */
package com.apptimize;

class ChecksumMismatchScheduler extends CompletionCallback {
    final String name;
    final long msgChecksum;
    final long myChecksum;
    final MessageDispatcher owner;

    ChecksumMismatchScheduler(MessageDispatcher owner, String name, long msgChecksum, long myChecksum) {
        this.owner = owner;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        Dispatcher.post(MessageDispatcher.TAG, new ChecksumMismatchTask(this));
    }
}
