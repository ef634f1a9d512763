package com.apptimize;

class ChecksumMismatchScheduler extends CompletionCallback {
    final String name;
    final long msgChecksum;
    final long myChecksum;
    final MessageDispatcher owner;

    ChecksumMismatchScheduler(MessageDispatcher messageDispatcher, String string, long l, long myChecksum) {
        this.owner = messageDispatcher;
        this.name = string;
        this.msgChecksum = l;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        Dispatcher.post(MessageDispatcher.TAG, new ChecksumMismatchTask(this));
    }
}
