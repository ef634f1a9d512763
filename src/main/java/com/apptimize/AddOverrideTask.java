/*
 * Adds a variant override to the experiment manager for a ScheduleVariantTask, using that task's
 * variant id. It first asks the call guard, when one is set, whether to stop, and then needs the
 * static manager to exist. Either check can end the run early, and then no override is added.
 */
package com.apptimize;

class AddOverrideTask extends CompletionCallback {

    final ScheduleVariantTask scheduleTask;

    AddOverrideTask(ScheduleVariantTask scheduleVariantTask) {
        this.scheduleTask = scheduleVariantTask;
    }

    @Override
    public void run() {
        // A true result from the guard's log call ends the run here, before the manager is
        // checked.
        if (Apptimize.callGuard != null && Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, lookupStrings[1])) {
            return;
        }

        if (Apptimize.manager == null) {
            Logger.warningTagged(Apptimize.logTag, lookupStrings[0]);
            return;
        }

        Apptimize.manager.getExperimentManager().addOverride(this.scheduleTask.variantId);
    }

    /**
     * Index 0 is the missing-manager warning and index 1 is the text logged through the guard.
     */
    private static final String[] lookupStrings;
    static {
        String[] encoded = { "", "" };
        String[] result = new String[encoded.length];

        for (int ind = 0; ind < encoded.length; ind++) {
            char[] decodedChars = encoded[ind].toCharArray();
            int i = 0;
            // XOR every character with a five-value rotating key
            while (i < decodedChars.length) {
                decodedChars[i] = (char) (decodedChars[i] ^ (i%5 == 0 ? 19 : i%5 == 1 ? 69 : i%5 == 2 ? 76 : i%5 == 3 ? 34 : 20));
                i++;
            }
            // Each decoded text is interned once at class load and reused on every run.
            result[ind] = new String(decodedChars).intern();
        }

        lookupStrings = result;
    }

}
