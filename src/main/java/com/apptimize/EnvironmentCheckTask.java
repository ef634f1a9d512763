/*
 * Runs the settings listener's check when settings are enabled. A failure is reported through a
 * warning and onCheckFailed, and finishCheck is called once the check phase ends. Disabled
 * settings end the run at once, so neither the check nor finishCheck happens.
 */
package com.apptimize;

class EnvironmentCheckTask extends CompletionCallback {
    final HookContext env;
    final SettingsListener listener;

    EnvironmentCheckTask(SettingsListener listener, HookContext env) {
        this.listener = listener;
        this.env = env;
    }

    @Override
    public void run() {
        boolean debug = Component.debug;

        boolean enabled = this.env.getSettings().isEnabled();
        if (!enabled) {
            return;
        }

        int i = 0;
        boolean ok = false;

        // up to two attempts
        while (i < 2) {
            if (this.listener.runCheck()) {
                ok = true;

                if (!debug) {
                    break;
                }
            }

            i++;
            if (debug) {
                break;
            }
        }

        // Reached only when no attempt succeeded.
        if (!ok) {
            Logger.warning(SettingsListener.TAG, logMessage);
            this.listener.onCheckFailed();
        }

        // Runs after both outcomes, as long as settings were enabled.
        this.listener.finishCheck();
    }

    private static final String logMessage;
    static {
        char[] decodedChars = "".toCharArray();
        int i = 0;
        // XOR every character with a five-value rotating key
        while (i < decodedChars.length) {
            decodedChars[i] = (char) (decodedChars[i] ^ (i%5 == 0 ? 76 : i%5 == 1 ? 90 : i%5 == 2 ? 35 : i%5 == 3 ? 70 : 59));
            i++;
        }

        logMessage = new String(decodedChars).intern();
    }

}
