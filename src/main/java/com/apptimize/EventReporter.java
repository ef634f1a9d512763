/*
 * Connects a message queue with the experiment manager. Inbound events reach handleEvent, which
 * picks a branch by the event's action string and calls the manager, the listener or the queue.
 * The report methods build JSON objects and push them out through the queue. The queue may run
 * only while the reporter is not stopped, not disabled and not inactive; inactive starts true, so
 * setInactive(false) must come before any start. Some reports wait in a local buffer until a ready
 * event flushes them, and every message key and value is read from a string table decoded once in
 * the static initializer.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {

    final String key;
    final String appId;
    final String sdkVersion;
    /**
     * Built by the constructor with a QueueCallback around this reporter, so the queue can call
     * back into the reporter it belongs to.
     */
    final MessageQueue queue;
    private final ApptimizeExperimentManager apptimizeManager;
    private final ExperimentManager experiments;
    HookContext context;

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded at the same index in a new array, so the indexes used throughout
        // the class refer to the same slots in both tables.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    static final String TAG = EventReporter.class.getSimpleName();
    static int flag;
    /**
     * Holds reports from enqueueEvent until the ready event drains it through flushPending; it is
     * created with the argument 10.
     */
    private final JsonQueue<JSONObject> jsonQueue = new JsonQueue<>(10);
    /**
     * Set only through setReady, which is synchronized like isReady, so enqueueEvent and the ready
     * branch of handleEvent see the same value.
     */
    private boolean ready = false;
    /**
     * Starts true, so startQueue does nothing until setInactive(false) clears this flag.
     */
    private boolean inactive = true;
    private boolean disabled = false;
    /**
     * Once set by stop() it is never cleared in this class, so later calls to setInactive or
     * setDisabled can no longer start the queue.
     */
    private boolean stopped = false;
    /**
     * Read without a lock in handleEvent, where every branch that needs it first checks for null
     * and logs a warning instead of calling it.
     */
    EventListener listener;

    public EventReporter(String key, String appId, String sdkVersion, String userId, ConfigSource configSource, ApptimizeExperimentManager apptimizeManager, ExperimentManager experiments, HookContext context, boolean disabled) {
        this.key = key;
        this.appId = appId;
        this.sdkVersion = sdkVersion;
        // The queue is created here, so even a reporter built with disabled set to true owns a
        // queue; the flags only decide whether it runs.
        this.queue = new MessageQueue(userId, configSource, new QueueCallback(this, null), context);
        this.apptimizeManager = apptimizeManager;
        this.experiments = experiments;
        this.context = context;
        this.disabled = disabled;

        // Registers a ConfigObserver around this reporter as soon as it is built, so the manager
        // keeps a reference to it from construction on.
        apptimizeManager.addExperimentListener(new ConfigObserver(this, null));
    }

    // XORs each character with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask depends only on the position, so character 7 uses mask 34 (7 % 5 = 2) and
            // character 10 uses 107 again; running decode twice gives back its input.
            switch (index % 5) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 15;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Stops the queue only while it could be running; if the reporter is stopped, disabled or
     * inactive, the call returns without touching the queue.
     */
    public synchronized void close() {
        if (stopped) {
            return;
        }
        if (disabled) {
            return;
        }
        if (inactive) {
            return;
        }
        queue.stop();
    }

    private synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    private synchronized boolean isReady() {
        return ready;
    }

    public void observe(Observable observable) {
        observable.addListener(new ObservableCallback(this, null));
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike setDisabled, this has no early return, so setting the same value again still calls
     * stop or start on the queue.
     */
    synchronized void setInactive(boolean inactive) {
        this.inactive = inactive;
        if (inactive) {
            // Stopping is not gated by the other flags, while starting must pass all three checks
            // in startQueue.
            stopQueue();
        } else {
            startQueue();
        }
    }

    public synchronized void setDisabled(boolean disabled) {
        if (this.disabled == disabled) {
            return;
        }
        this.disabled = disabled;
        if (disabled) {
            stopQueue();
        } else {
            startQueue();
        }
    }

    /**
     * Stops for good: the flag blocks every later startQueue, unlike disabled or inactive, which
     * can be cleared again.
     */
    public synchronized void stop() {
        stopped = true;
        stopQueue();
    }

    private void stopQueue() {
        queue.stop();
    }

    private synchronized void startQueue() {
        if (stopped) {
            return;
        }
        if (disabled) {
            return;
        }
        if (inactive) {
            return;
        }
        queue.start();
    }

    /**
     * Branches are tried in order and the first matching action wins; an action that matches none
     * is logged at debug level and restarts the queue.
     */
    public void handleEvent(JSONObject event, HookContext context) {
        String eventAction = event.optString(STRINGS[23]);

        if (eventAction == null) {
            Logger.error(TAG, STRINGS[53]);
            queue.restart();
            return;
        }

        if (eventAction.equals(STRINGS[30])) {
            apptimizeManager.flushExperiments();
            if (listener != null) {
                listener.onClosed();
            }
            return;
        }

        if (eventAction.equals(STRINGS[52])) {
            handleSettingsEvent(event);
            return;
        }

        if (eventAction.equals(STRINGS[33])) {
            handleUnsupported(event);
            return;
        }

        if (eventAction.equals(STRINGS[36])) {
            flushExperiments();
            return;
        }

        if (eventAction.equals(STRINGS[45])) {
            return;
        }

        if (eventAction.equals(STRINGS[46])) {
            experiments.reload();
            return;
        }

        if (eventAction.equals(STRINGS[42])) {
            if (listener == null) {
                Logger.warning(TAG, STRINGS[40]);
                return;
            }
            listener.onReset(event);
            return;
        }

        if (eventAction.equals(STRINGS[34])) {
            if (listener == null) {
                Logger.warning(TAG, STRINGS[29]);
                return;
            }
            listener.onUpdate(event);
            return;
        }

        if (eventAction.equals(STRINGS[27])) {
            if (listener == null) {
                Logger.warning(TAG, STRINGS[41]);
                return;
            }
            listener.onData(event);
            return;
        }

        if (eventAction.equals(STRINGS[43])) {
            if (listener == null) {
                Logger.warning(TAG, STRINGS[35]);
                return;
            }
            listener.onWysiwygData(event);
            return;
        }

        if (eventAction.equals(STRINGS[48])) {
            if (listener == null) {
                Logger.warning(TAG, STRINGS[24]);
                return;
            }
            // onClosed runs right after onConfig, so the listener is told the session closed after
            // each config.
            listener.onConfig(event);
            listener.onClosed();
            return;
        }

        if (eventAction.equals(STRINGS[28])) {
            // Readiness is set before flushPending, so buffered reports go out in the order they
            // were added, and any later enqueueEvent sends at once.
            setReady(true);
            ConnectionTracker.onConnected();
            flushPending();
            return;
        }

        if (eventAction.equals(STRINGS[54])) {
            if (listener == null) {
                Logger.warning(TAG, STRINGS[39]);
                return;
            }
            listener.onClear(event);
            return;
        }

        if (eventAction.equals(STRINGS[38])) {
            // A metadata or JSON failure is logged and not rethrown, and the event is then treated
            // as handled, without the queue restart that unknown actions get.
            try {
                Metadata metadata = Metadata.fromJson(event.getJSONObject(STRINGS[44]), context);
                apptimizeManager.publishUpdate(metadata.getUpdate());
                reportSamples(metadata.getSamples(),
                        new RequestParams(queue.userId, apptimizeManager.getUserId(),
                                DeviceInfo.getIdentifier(), apptimizeManager.getStoredAttributes(), apptimizeManager.getProviders(),
                                RequestOrigin.DEFAULT, -1));
            } catch (MetadataException e) {
                Logger.logException(TAG, STRINGS[25], e);
            } catch (JSONException e) {
                Logger.logException(TAG, STRINGS[50], e);
            }
            return;
        }

        if (eventAction.equals(STRINGS[32])) {
            reportConfigs();
            return;
        }

        if (eventAction.equals(STRINGS[26])) {
            // Only the integer value 8 stops the reporter for good; any other value restarts the
            // queue.
            if (event.optInt(STRINGS[22]) == 8) {
                stop();
                String endpointSuffix = "";
                // The endpoint is added to the log message only when it differs from the entry at
                // index 51 of the table.
                if (!STRINGS[51].equals(queue.getEndpoint())) {
                    endpointSuffix = STRINGS[21] + queue.getEndpoint();
                }
                Logger.info(TAG, STRINGS[37] + endpointSuffix + STRINGS[47]);
                return;
            }
            Logger.debug(TAG, STRINGS[49] + event);
            queue.restart();
            return;
        }

        Logger.debug(TAG, STRINGS[31] + event);
        queue.restart();
    }

    public boolean isStopped() {
        return queue.isStopped();
    }

    public void sendEvent(JSONObject event) {
        // Every event sent this way is wrapped in an outer object that holds a fixed type value
        // and the event itself; reportConfigs and reportVariables skip this wrapper and call
        // queue.send directly.
        JSONObject payload = new JSONObject();
        try {
            payload.put(STRINGS[7], STRINGS[9]);
            payload.put(STRINGS[8], event);
            queue.send(payload);
        } catch (JSONException e) {
            Logger.warningTagged(TAG, STRINGS[10], e);
        }
    }

    // Sends right away once ready, otherwise keeps the event until flushPending runs
    public synchronized void enqueueEvent(JSONObject data) {
        if (isReady()) {
            sendEvent(data);
        } else {
            jsonQueue.add(data);
        }
    }

    private void flushPending() {
        // Each drained event goes through sendEvent, so it is wrapped in the same outer object as
        // a report sent at once.
        for (JSONObject event : jsonQueue.drain()) {
            sendEvent(event);
        }
    }

    public void handleSettingsEvent(JSONObject event) {
        try {
            String value = event.getString(STRINGS[2]);
            Logger.infoTaggedLocal(TAG, STRINGS[1] + value);
        } catch (JSONException e) {
            Logger.warningTagged(TAG, STRINGS[0], e);
        }
    }

    private void handleUnsupported(JSONObject event) {
        // Throws every time, so an unsupported action leaves handleEvent through this exception
        // instead of a normal return.
        throw new UnsupportedOperationException(STRINGS[68]);
    }

    private void flushExperiments() {
        apptimizeManager.flushExperiments();
    }

    /**
     * Sent at once through sendEvent, without the ready buffer, unlike reportMessage and
     * reportCrash.
     */
    public void trackEvent(final String eventName, Action action, Map<String, Object> properties) {
        try {
            JSONObject report = new JSONObject();
            report.put(STRINGS[18], STRINGS[16]);
            report.put(STRINGS[17], eventName);
            report.put(STRINGS[19], action.getName());
            // The properties map becomes a nested JSON object under its own key.
            report.put(STRINGS[20], new JSONObject(properties));
            sendEvent(report);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[15]);
        }
    }

    public void reportMessage(final String message) {
        try {
            JSONObject report = new JSONObject();
            report.put(STRINGS[57], STRINGS[56]);
            report.put(STRINGS[55], message);
            enqueueEvent(report);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[58]);
        }
    }

    /**
     * The report is added to the buffer before Analytics.track runs, so if building the JSON
     * fails, neither happens.
     */
    public void reportCrash(long crashId) {
        try {
            JSONObject report = new JSONObject();
            report.put(STRINGS[67], STRINGS[65]);
            report.put(STRINGS[66], crashId);
            enqueueEvent(report);
            Analytics.track(STRINGS[64]);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[63]);
        }
    }

    public void reportSamples(List<TrackedItem> sampleList, RequestParams requestParams) {
        try {
            JSONObject report = new JSONObject();
            report.put(STRINGS[3], STRINGS[6]);
            JSONArray samples = new JSONArray();
            // Samples with a null variant id are skipped, so the array can be shorter than the
            // list, or empty while the report is still sent.
            for (TrackedItem sample : sampleList) {
                Long sampleId = sample.getVariantId();
                if (sampleId == null) {
                    continue;
                }
                SampleEntry entry = new SampleEntry(this, sampleId, sample, requestParams);
                samples.put(entry);
            }
            report.put(STRINGS[5], samples);
            sendEvent(report);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[4]);
        }
    }

    public void reportConfigs() {
        try {
            JSONObject report = new JSONObject();
            report.put(STRINGS[14], STRINGS[13]);
            JSONArray entries = new JSONArray();
            // Only the keys of the test info map are sent, not their values.
            for (String key : apptimizeManager.getTestInfos().keySet()) {
                entries.put(key);
            }
            report.put(STRINGS[12], entries);
            queue.send(report);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[11]);
        }
    }

    public void reportVariables() {
        try {
            JSONObject report = new JSONObject();
            report.put(STRINGS[62], STRINGS[60]);
            JSONArray entries = new JSONArray();

            Map<String, List<ApptimizeVar>> variables = VariableRegistry.getVariables();
            // Flattens every list in the registry into one array, with one entry per variable
            // holding its type and default value.
            for (List<ApptimizeVar> list : variables.values()) {
                for (ApptimizeVar var : list) {
                    String type = VariableAccessor.getType(var);
                    Object value = VariableAccessor.getDefault(var);
                    VariableJson entry = new VariableJson(this, var, type, value);
                    entries.put(entry);
                }
            }

            report.put(STRINGS[59], entries);
            queue.send(report);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[61]);
        }
    }

    // Gives the other classes of the package access to setReady
    static void updateReady(EventReporter reporter, boolean ready) {
        reporter.setReady(ready);
    }
}
