/*
 * When run, stores the experiment name and variation method name from a ForceVariationTask in
 * Apptimize.variationOverrides, unless a present call guard's verbose log call returns true, which
 * stops the task first.
 */
package com.apptimize;

class OverrideVariationTask extends CompletionCallback {

    /**
     * Built once at class load by passing a constant through decode.
     */
    private static final String MESSAGE = decode("");

    final ForceVariationTask forceTask;

    OverrideVariationTask(ForceVariationTask forceTask) {
        this.forceTask = forceTask;
    }

    // Reverses the XOR mask applied to the string constant
    private static String decode(String encoded) {
        // Each char is XORed with one of five masks picked by index % 5, so the masks repeat every
        // five characters; index 7, for example, uses the mask for remainder 2. Because XOR undoes
        // itself, the same mask turns an encoded char back into its plain form, and the result is
        // interned so equal strings share one instance.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 23;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 94;
                    break;
                case 3:
                    mask = 87;
                    break;
                default:
                    mask = 96;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {

        // With no guard the override is always stored; with a guard, a true return from log ends
        // the task before the map is touched.
        if ((Apptimize.callGuard != null) &&
                Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag,
                        MESSAGE))
            return;

        // A later put for the same experiment name replaces the variation stored earlier.
        Apptimize.variationOverrides.put(forceTask.experimentName, forceTask.variationMethodName);
    }
}
