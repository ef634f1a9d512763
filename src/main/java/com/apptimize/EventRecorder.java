package com.apptimize;

import java.util.List;
import java.util.Map;

class EventRecorder extends AcceptAllVisitor {
    private static final String[] messages = decode("", "", "", "", "", "", "");

    private RuleEvaluator settings;
    private PassThroughFilter provider;
    private final Map<String, Experiment> pendingEvents;
    private final Map<String, Long> timestamps;
    private final List<EventBatch> collected;
    private final HookContext helper;

    public EventRecorder(final Map<String, Experiment> pendingEvents,
                         final Map<String, Long> timestamps,
                         final List<EventBatch> collected,
                         final HookContext helper) {
        this.pendingEvents = pendingEvents;
        this.timestamps = timestamps;
        this.collected = collected;
        this.helper = helper;
    }

    @Override
    public boolean accepts(final Action action) {
        if (!(settings.isHidden() || settings.isForced()))
            Logger.verboseTagged(ExperimentStore.TAG, messages[1] + action.getName());
        if (!settings.isEnabled())
            Logger.verboseTagged(ExperimentStore.TAG, messages[0] + action.getName());
        return true;
    }

    /**
     * Records the config against the current action, if there is one.
     */
    @Override
    public boolean accepts(final Config config) {
        if (provider.getAction() != null) recordEvent(provider.getAction(), config);
        return true;
    }

    /**
     * Stores {@code cfg} under its key together with the time of {@code a};
     * participant events are collected.
     */
    private void recordEvent(final Action a, final Config cfg) {
        boolean bool = DebugFlags.enabled;
        if (!settings.isEnabled()) return;

        if (!(settings.isHidden() || settings.isForced())) {
            Logger.verboseTagged(ExperimentStore.TAG, messages[3] + a.getName());
            return;
        }

        if (cfg instanceof Experiment) {
            final Experiment exp = (Experiment) cfg;
            final String presentation = exp.getKey();

            if (pendingEvents.containsKey(presentation)) {
                if (exp instanceof TestDefinition) {
                    Logger.debugTagged(ExperimentStore.TAG, messages[5] + Config.format(presentation) + messages[4]);
                    if (bool) {
                        Logger.debugTagged(ExperimentStore.TAG, messages[6] + Config.format(presentation) + messages[2]);
                    }
                } else {
                    Logger.debugTagged(ExperimentStore.TAG, messages[6] + Config.format(presentation) + messages[2]);
                }
            }
            pendingEvents.put(presentation, exp);
            timestamps.put(presentation, a.getTimestamp());
            if (!bool) {
                return;
            }
        }

        if (cfg instanceof ParticipantEvent) {
            collected.add(((ParticipantEvent) cfg).getPayload());
        }
    }

    static PassThroughFilter setProvider(final EventRecorder recorder, final PassThroughFilter provider) {
        recorder.provider = provider;
        return provider;
    }

    static RuleEvaluator setSettings(final EventRecorder recorder, final RuleEvaluator settings) {
        recorder.settings = settings;
        return settings;
    }

    // Decodes the XOR-encoded message table.
    private static String[] decode(final String... encoded) {
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] ^= keyAt(j);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    private static char keyAt(final int index) {
        switch (index % 5) {
            case 0:
                return 125;
            case 1:
                return 86;
            case 2:
                return 117;
            case 3:
                return 126;
            default:
                return 27;
        }
    }
}
