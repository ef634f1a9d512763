/*
 * Visitor that, for each component met under the current action, records named components by key
 * with the action's timestamp and gathers participant event payloads. The evaluator and the action
 * filter come from the static setters and must be set before visiting, since the accepts methods
 * read them. Recording needs the evaluator to be enabled and either hidden or forced; other cases
 * only log. Every accepts method returns true, so the traversal never stops early.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

class OverrideCollector extends AcceptAllVisitor {
    private static final String[] messages = decode("", "", "", "", "", "", "");

    private RuleEvaluator evaluator;
    private PassThroughFilter actionFilter;
    /**
     * Maps each key to the component that last claimed it; a later component with the same key
     * replaces the earlier one.
     */
    private final Map<String, NamedComponent> overrides;
    /**
     * Same keys as overrides, holding the timestamp of the action that stored each one.
     */
    private final Map<String, Long> timestamps;
    private final List<EventBatch> collected;
    private final HookContext context;

    public OverrideCollector(final Map<String, NamedComponent> overrides,
                         final Map<String, Long> timestamps,
                         final List<EventBatch> collected,
                         final HookContext context) {
        this.overrides = overrides;
        this.timestamps = timestamps;
        this.collected = collected;
        this.context = context;
    }

    @Override
    public boolean accepts(final Action action) {
        // The two checks are independent, so an action that is disabled and neither hidden nor
        // forced logs twice.
        if (!(evaluator.isHidden() || evaluator.isForced()))
            Logger.verboseTagged(ExperimentStore.TAG, messages[1] + action.getName());
        if (!evaluator.isEnabled())
            Logger.verboseTagged(ExperimentStore.TAG, messages[0] + action.getName());
        return true;
    }

    /**
     * Records the config against the current action, if there is one.
     */
    @Override
    public boolean accepts(final Component config) {
        // Components met with no current action are skipped.
        if (actionFilter.getAction() != null) recordComponent(actionFilter.getAction(), config);
        return true;
    }

    /**
     * Stores {@code config} under its key together with the time of {@code action};
     * participant events are collected.
     */
    private void recordComponent(final Action action, final Component config) {
        // Read once up front; when set, a named component also goes on to the participant event
        // check.
        boolean debug = DebugFlags.enabled;
        if (!evaluator.isEnabled()) return;

        // Reached only when enabled; a component under an action that is neither hidden nor forced
        // is logged and dropped.
        if (!(evaluator.isHidden() || evaluator.isForced())) {
            Logger.verboseTagged(ExperimentStore.TAG, messages[3] + action.getName());
            return;
        }

        if (config instanceof NamedComponent) {
            final NamedComponent component = (NamedComponent) config;
            final String key = component.getKey();

            // A repeated key is logged before being replaced, with a separate message for test
            // definitions.
            if (overrides.containsKey(key)) {
                if (component instanceof TestDefinition) {
                    Logger.debugTagged(ExperimentStore.TAG, messages[5] + Component.format(key) + messages[4]);
                    if (debug) {
                        Logger.debugTagged(ExperimentStore.TAG, messages[6] + Component.format(key) + messages[2]);
                    }
                } else {
                    Logger.debugTagged(ExperimentStore.TAG, messages[6] + Component.format(key) + messages[2]);
                }
            }
            overrides.put(key, component);
            timestamps.put(key, action.getTimestamp());
            if (!debug) {
                return;
            }
        }

        if (config instanceof ParticipantEvent) {
            collected.add(((ParticipantEvent) config).getPayload());
        }
    }

    static PassThroughFilter setActionFilter(final OverrideCollector collector, final PassThroughFilter actionFilter) {
        collector.actionFilter = actionFilter;
        return actionFilter;
    }

    static RuleEvaluator setEvaluator(final OverrideCollector collector, final RuleEvaluator evaluator) {
        collector.evaluator = evaluator;
        return evaluator;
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

    /**
     * Returns the key char for a position, cycling through five fixed values by index mod 5.
     */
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
