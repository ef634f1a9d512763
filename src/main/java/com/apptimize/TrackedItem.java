/*
 * Holds one variant's targeting rules, ids, names, start time and components, read from JSON and
 * written back with the same keys so a variant round-trips. Audience and constraints are read from
 * and written into the variant's own object rather than under a key of their own. accept lets a
 * rule acceptor visit the variant and then each of its components.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A variant of an experiment, with the components it serves. */
public class TrackedItem implements Nestable, ConditionSource {
    private final Audience audience;
    private final Constraints constraints;
    private final long variantId;
    /**
     * This is null when the JSON has no startTime, and toJson then leaves the key out.
     */
    private final Long startTime;
    private final String testName;
    private final String variantName;
    private final List<Component> components;
    private final String experimentName;
    private final int variantNumber;
    private final long experimentId;

    public TrackedItem(Audience audience, Constraints constraints, long variantId, Long startTime, String testName,
                       String variantName, List<Component> components, String experimentName, int variantNumber, long experimentId) {
        this.audience = audience;
        this.constraints = constraints;
        this.variantId = variantId;
        this.startTime = startTime;
        this.testName = testName;
        this.variantName = variantName;
        this.components = components;
        this.experimentName = experimentName;
        this.variantNumber = variantNumber;
        this.experimentId = experimentId;
    }

    public static TrackedItem fromJson(JSONObject json, HookContext config) throws JSONException {
        List<Component> components = new ArrayList<>();
        // components is required: a missing key throws a JSONException, and an empty array gives
        // an empty list.
        JSONArray componentsJson = json.getJSONArray("components");
        for (int i = 0; i < componentsJson.length(); i++) {
            components.add(Component.fromJson(componentsJson.getJSONObject(i), config));
        }
        // variantId, variantNumber and experimentId are required and throw when absent. startTime,
        // testName, variantName and experimentName are optional and become null when missing.
        return new TrackedItem(Audience.parse(json, config), Constraints.parse(json, config), json.getLong("variantId"),
                json.has("startTime") ? json.getLong("startTime") : null, json.optString("testName", null),
                json.optString("variantName", null), components, json.optString("experimentName", null),
                json.getInt("variantNumber"), json.getLong("experimentId"));
    }

    /** Writes the variant in the form fromJson reads; its components in the form Component.toJson writes. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        audience.writeTo(json);
        constraints.writeTo(json);
        json.put("variantId", variantId);
        // putOpt skips null values, so optional fields that were absent stay absent on the next
        // fromJson.
        json.putOpt("startTime", startTime);
        json.putOpt("testName", testName);
        json.putOpt("variantName", variantName);
        JSONArray componentsJson = new JSONArray();
        for (Component component : components) {
            componentsJson.put(component.toJson());
        }
        json.put("components", componentsJson);
        json.putOpt("experimentName", experimentName);
        json.put("variantNumber", variantNumber);
        json.put("experimentId", experimentId);
        return json;
    }

    public List<Component> getComponents() {
        return components;
    }

    public long getVariantId() {
        return variantId;
    }

    public long getExperimentId() {
        return experimentId;
    }

    /**
     * Returns the experiment id; the variant keeps no separate test id.
     */
    public long getTestId() {
        return experimentId;
    }

    public String getTestName() {
        return testName;
    }

    public String getExperimentName() {
        // Falls back to testName, so a variant with only testName still reports a name. If both
        // are null, it returns null.
        return experimentName != null ? experimentName : testName;
    }

    public String getVariantName() {
        return variantName;
    }

    public int getVariantNumber() {
        return variantNumber;
    }

    public Long getStartTime() {
        return startTime;
    }

    @Override
    public List<RuleCondition> getAudienceConditions() {
        return audience.getItems();
    }

    @Override
    public List<RuleCondition> getConstraintConditions() {
        return constraints.getItems();
    }

    @Override
    public boolean accept(RuleAcceptor ruleAcceptor) {
        // Only the acceptor's answer for the variant is returned. Each component is still offered
        // to the acceptor, but its answer does not change the result.
        boolean result = ruleAcceptor.accepts(this);
        for (Component component : components) {
            ruleAcceptor.accepts(component);
        }
        return result;
    }

    @Override
    public List<Nestable> getVariants() {
        // A variant has no nested variants.
        return Collections.emptyList();
    }
}
