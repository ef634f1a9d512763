/*
 * Reports a checksum mismatch captured by a ChecksumMismatchScheduler. It formats a warning with
 * the name, the current process name and both checksums, then records a CHECKSUM_MISMATCH
 * diagnostic event tagged with that process.
 */
package com.apptimize;

class ChecksumMismatchTask extends CompletionCallback {
    final ChecksumMismatchScheduler scheduler;

    ChecksumMismatchTask(ChecksumMismatchScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        String processName = AppEnvironment.getCurrentProcessName(this.scheduler.owner.context);
        // The order matches the format's positional arguments: name, process, message checksum,
        // then local checksum.
        Object[] args = new Object[] {
                this.scheduler.name, processName, this.scheduler.msgChecksum, this.scheduler.myChecksum
        };
        Logger.warning(MessageDispatcher.TAG, String.format(messageFormat, args));

        this.scheduler.owner.eventLogger.log(
                DiagnosticEventType.CHECKSUM_MISMATCH,
                new ProcessInfoMap(this, processName));
    }

    /**
     * Built once at class load, and every run formats with it.
     */
    private static final String messageFormat;
    static {
        char[] decodedChars = "".toCharArray();
        int i = 0;
        // XOR every character with a five-value rotating key
        while (i < decodedChars.length) {
            decodedChars[i] = (char) (decodedChars[i] ^ (i%5 == 0 ? 110 : i%5 == 1 ? 21 : i%5 == 2 ? 92 : i%5 == 3 ? 111 : 78));
            i++;
        }

        messageFormat = new String(decodedChars).intern();
    }

}
