package com.apptimize;

class ChecksumMismatchTask extends CompletionCallback {
    final ChecksumMismatchScheduler outer;

    ChecksumMismatchTask(ChecksumMismatchScheduler checksumMismatchScheduler) {
        this.outer = checksumMismatchScheduler;
    }

    @Override
    public void run() {
        String threadName = AppEnvironment.getCurrentProcessName(this.outer.owner.context);
        String template = messageFormat;
        Object[] args = new Object[] {
                this.outer.name, threadName, this.outer.msgChecksum, this.outer.myChecksum
        };
        Logger.warning(MessageDispatcher.TAG, String.format(template, args));

        this.outer.owner.dispatcher.log(
                LogLevel.CHECKSUM_MISMATCH,
                new ProcessInfoMap(this, threadName));
    }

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
