/*
 * Parses, holds and writes back one experiment update: a version and sequence number, named key
 * conditions, global filter conditions, experiment configs, a tree of nodes and raw action values.
 * fromJson and toJson use the same field names. Each node's kind travels under "node", so
 * nodesFromJson can pick its parser. accept drives a visitor depth-first over the configs and then
 * the nodes, and getTestInfo and getTests are built on that walk. The update reports no events of
 * its own.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Experiment metadata: global filters, feature keys, event-trigger configs and the tree of experiments. */
public class ServerUpdate implements Operation {
    private final int version;
    private final int sequenceNumber;
    private final Map<String, RuleCondition> keyDefinitions;
    private final List<RuleCondition> filters;
    private final List<ExperimentConfig> experimentConfigs;
    private final List<Nestable> nodes;
    private final List<Object> pendingActions;

    /**
     * Null collections become fresh empty ones, so the getters and toJson never see null. Non-null
     * arguments are stored as passed, not copied, so later changes by the caller show through.
     */
    public ServerUpdate(int version, int sequenceNumber, Map<String, RuleCondition> keyDefinitions, List<RuleCondition> filters,
                        List<ExperimentConfig> experimentConfigs, List<Nestable> nodes, List<Object> pendingActions) {
        this.version = version;
        this.sequenceNumber = sequenceNumber;
        this.keyDefinitions = keyDefinitions != null ? keyDefinitions : new HashMap<String, RuleCondition>();
        this.filters = filters != null ? filters : new ArrayList<RuleCondition>();
        this.experimentConfigs = experimentConfigs != null ? experimentConfigs : new ArrayList<ExperimentConfig>();
        this.nodes = nodes != null ? nodes : new ArrayList<Nestable>();
        this.pendingActions = pendingActions != null ? pendingActions : new ArrayList<Object>();
    }

    /**
     * Only "version" is required, since getInt throws when it is missing. A missing
     * "sequenceNumber" reads as 0, and missing "keys", "configs", "experiments" or "actions" give
     * empty collections. Actions are kept as raw JSON values, unparsed.
     */
    public static ServerUpdate fromJson(JSONObject json, HookContext config) throws JSONException {
        Map<String, RuleCondition> keys = new HashMap<>();
        JSONObject keysJson = json.optJSONObject("keys");
        if (keysJson != null) {
            for (String name : keysJson.keySet()) {
                keys.put(name, RuleCondition.fromJson(keysJson.getJSONObject(name), config));
            }
        }
        List<RuleCondition> filters = RuleCondition.fromJsonArray(json.optJSONArray("filters"), config);
        List<ExperimentConfig> configs = new ArrayList<>();
        JSONArray configsJson = json.optJSONArray("configs");
        for (int i = 0; configsJson != null && i < configsJson.length(); i++) {
            configs.add(ExperimentConfig.parse(configsJson.getJSONObject(i), config));
        }
        List<Nestable> nodes = nodesFromJson(json.optJSONArray("experiments"), config);
        List<Object> actions = new ArrayList<>();
        JSONArray actionsJson = json.optJSONArray("actions");
        for (int i = 0; actionsJson != null && i < actionsJson.length(); i++) {
            actions.add(actionsJson.get(i));
        }
        return new ServerUpdate(json.getInt("version"), json.optInt("sequenceNumber"), keys, filters, configs, nodes, actions);
    }

    /**
     * Every section is written even when empty, under the names fromJson reads, so a written
     * update parses back to the same shape.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("sequenceNumber", sequenceNumber);
        JSONObject keys = new JSONObject();
        for (Map.Entry<String, RuleCondition> entry : keyDefinitions.entrySet()) {
            keys.put(entry.getKey(), entry.getValue().toJson());
        }
        json.put("keys", keys);
        json.put("filters", RuleCondition.toJsonArray(filters));
        JSONArray configs = new JSONArray();
        for (ExperimentConfig config : experimentConfigs) {
            configs.put(config.toJson());
        }
        json.put("configs", configs);
        json.put("experiments", nodesToJson(nodes));
        json.put("actions", new JSONArray(pendingActions));
        return json;
    }

    /** Writes each node of a tree in its own form, with its kind. */
    static JSONArray nodesToJson(List<Nestable> nodes) throws JSONException {
        JSONArray nodesJson = new JSONArray();
        for (Nestable node : nodes) {
            // Experiment3 and Parameter nodes use their own writers, and any other node is cast to
            // TrackedItem. The simple class name is then added as "node", which is the value
            // nodesFromJson checks.
            JSONObject nodeJson = node instanceof Experiment3 ? ((Experiment3) node).toJson()
                    : node instanceof Parameter ? ((Parameter) node).toJson() : ((TrackedItem) node).toJson();
            nodesJson.put(nodeJson.put("node", node.getClass().getSimpleName()));
        }
        return nodesJson;
    }

    static List<Nestable> nodesFromJson(JSONArray nodesJson, HookContext config) throws JSONException {
        List<Nestable> nodes = new ArrayList<>();
        for (int i = 0; nodesJson != null && i < nodesJson.length(); i++) {
            JSONObject nodeJson = nodesJson.getJSONObject(i);
            // A missing "node" reads as an empty string. Anything that is neither Parameter's nor
            // TrackedItem's simple name, that empty string included, is parsed as Experiment3.
            String kind = nodeJson.optString("node");
            nodes.add(Parameter.class.getSimpleName().equals(kind) ? Parameter.fromJson(nodeJson, config)
                    : TrackedItem.class.getSimpleName().equals(kind) ? TrackedItem.fromJson(nodeJson, config)
                    : Experiment3.fromJson(nodeJson, config));
        }
        return nodes;
    }

    /**
     * Walks the tree: each node goes to the visitor, and its children are walked when the visitor accepts it.
     * A filtering visitor's values are put back after each subtree, so a node sees only its own and its ancestors'.
     */
    public void accept(RuleAcceptor visitor) {
        // A visitor that rejects the update stops the walk before any config or node is visited.
        if (!visitor.accepts(this)) {
            return;
        }
        for (ExperimentConfig config : experimentConfigs) {
            walk(config, visitor);
        }
        for (Nestable node : nodes) {
            walk(node, visitor);
        }
    }

    /**
     * The visitor's state is saved before the node and restored after its subtree, even when the
     * node is rejected. This keeps a filter added by one node from leaking into its siblings:
     * after walking A's children, the visitor holds exactly what it held before A, ready for A's
     * sibling B.
     */
    private static void walk(Nestable node, RuleAcceptor visitor) {
        List<Object> saved = visitor instanceof FilterVisitor ? ((FilterVisitor) visitor).save() : null;
        // Children are visited only when the node's accept returns true, so rejecting a node
        // prunes its whole subtree.
        if (node.accept(visitor)) {
            for (Nestable child : node.getVariants()) {
                walk(child, visitor);
            }
        }
        if (saved != null) {
            ((FilterVisitor) visitor).restore(saved);
        }
    }

    /**
     * Returns whatever the matcher stored in found, or null if it stored nothing.
     */
    public TrackedItem getTestInfo(long variantId) {
        AtomicReference<TrackedItem> found = new AtomicReference<>();
        accept(new VariantMatcher(this, variantId, found));
        return found.get();
    }

    public List<TrackedItem> getTests() {
        List<TrackedItem> tests = new ArrayList<>();
        accept(new VariantCollector(this, tests));
        return tests;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public int getVersion() {
        return version;
    }

    public Map<String, RuleCondition> getKeyDefinitions() {
        return keyDefinitions;
    }

    public List<RuleCondition> getFilters() {
        return filters;
    }

    public List<ExperimentConfig> getExperimentConfigs() {
        return experimentConfigs;
    }

    @Override
    public List getPendingActions() {
        return pendingActions;
    }

    @Override
    public List<EventBatch> getEvents() {
        // An update carries no event batches, so this is always an empty, unmodifiable list.
        return Collections.emptyList();
    }
}
