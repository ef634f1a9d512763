/*
 * Blocks the running thread until Apptimize.syncLatch opens or a timeout passes, but only when the
 * environment's controller reports the service enabled. The timeout from the launcher's options is
 * clamped into 1 to 5000 ms, and a null timeout skips waiting. If the latch is still open
 * afterwards, the launcher's reason message is logged as a warning. With the service disabled the
 * task never waits and only logs a verbose note when a timeout is set and the latch is still open.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class WaitForUpdateTask extends CompletionCallback {

    /**
     * Built once at class load; run joins some of these texts with the delay, the 5000 ms cap or
     * the current time.
     */
    private static final String[] MESSAGES = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    final WaitForUpdateLauncher launcher;

    WaitForUpdateTask(WaitForUpdateLauncher launcher) {
        this.launcher = launcher;
    }

    // Reverses the XOR mask applied to the string constants
    private static String decode(String encoded) {
        // Uses the same XOR scheme as the other decode methods, with this class's five masks
        // cycled by index % 5.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 91;
                    break;
                default:
                    mask = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {

        boolean waitForSync = Apptimize.environment.getController().isServiceEnabled();

        if (waitForSync) {
            try {
                Long delay = launcher.options.getUpdateMetaDataTimeout();
                // Out-of-range values are replaced, not rejected: 0 or -10 become 5000, 8000
                // becomes 5000, and 3000 stays 3000.
                if ((delay != null) && ((delay <= 0L) || (delay > 5000L))) {
                    Logger.infoTagged(Apptimize.logTag, MESSAGES[1] + delay + MESSAGES[3] + 5000L + "");
                    delay = 5000L;
                }

                // Without a timeout there is nothing to wait for
                if (delay != null) {
                    Logger.debug(Apptimize.logTag, MESSAGES[0] + delay + MESSAGES[6] + System.currentTimeMillis());
                    // await returns on timeout as well as when the latch opens, and its boolean
                    // result is not used, so the getCount check below decides whether sync
                    // finished.
                    Apptimize.syncLatch.await(delay, TimeUnit.MILLISECONDS);
                    Logger.debug(Apptimize.logTag, MESSAGES[5] + System.currentTimeMillis());
                } else {
                    Logger.debug(Apptimize.logTag, MESSAGES[4]);
                }
            } catch (InterruptedException e) {
                // Sets the interrupt flag again, because the InterruptedException from await
                // cleared it, so callers higher up can still see the interruption.
                Thread.currentThread().interrupt();
                Logger.exceptionTagged(Apptimize.logTag, MESSAGES[7], e);
            }
            // Reached after a timeout, an interrupt or a null timeout alike, so a null timeout
            // with the latch still open also logs the warning.
            if (Apptimize.syncLatch.getCount() > 0L) {
                Logger.warningTagged(Apptimize.logTag, launcher.reason.getMessage());
            }
        } else {
            Long delay = launcher.options.getUpdateMetaDataTimeout();
            if ((delay != null) && (Apptimize.syncLatch.getCount() > 0L)) {
                Logger.verboseTagged(Apptimize.logTag, MESSAGES[2]);
            }
        }
    }
}
