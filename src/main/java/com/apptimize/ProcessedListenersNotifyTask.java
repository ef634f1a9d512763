/*
 * Writes a trace line, then calls onExperimentsProcessed on the listeners in list order.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class ProcessedListenersNotifyTask extends CompletionCallback {

    final ApptimizeExperimentManager manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ProcessedListenersNotifyTask(ApptimizeExperimentManager manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.manager = manager;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        // The flag is read once before the loop, so the whole run uses a single value.
        boolean debug = DebugFlags.debug;

        TraceLogger.log(logMessage);

        Iterator<Apptimize.OnExperimentsProcessedListener> iterator = this.listeners.iterator();
        // With the debug flag off, every listener in the list is called. An empty list only writes
        // the trace line. A listener that throws ends the loop, so later listeners are not called.
        while (iterator.hasNext()) {
            Apptimize.OnExperimentsProcessedListener listener = iterator.next();
            listener.onExperimentsProcessed();
            if (debug) {
                break;
            }
        }
    }

    /**
     * Decoded once at class load by XOR with a key that cycles every five characters; index 7, for
     * example, uses the third key value.
     */
    private static final String logMessage;
    static {
        char[] decodedChars = "".toCharArray();
        int i = 0;
        // XOR every character with a five-value rotating key
        while (i < decodedChars.length) {
            decodedChars[i] = (char) (decodedChars[i] ^ (i%5 == 0 ? 38 : i%5 == 1 ? 123 : i%5 == 2 ? 94 : i%5 == 3 ? 115 : 44));
            i++;
        }

        logMessage = new String(decodedChars).intern();
    }

}
