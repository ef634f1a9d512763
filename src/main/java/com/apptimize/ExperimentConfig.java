/*
 * Holds one experiment's id, display name, audience, constraints and trigger list, built from a
 * JSONObject by parse and written back out by toJson. Every JSON key, fallback value and error
 * message comes from the strings table, which the static initializer fills once by running each
 * literal through decode. Fields are final and the trigger list is exposed only through an
 * unmodifiable view. Through ConditionSource it exposes the audience and constraint conditions, it
 * reports no nested variants, accept hands it to a RuleAcceptor, and toBatch packages its name, id
 * and triggers into an EventBatch.
 */
package com.apptimize;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentConfig implements ConditionSource, Nestable {
    /**
     * Decoded strings used by parse and toJson, looked up by position; the static initializer
     * fills them before any method of the class can run.
     */
    private static final String[] strings;

    private final String experimentId;
    private final String experimentName;
    private final Audience audience;
    private final Constraints constraints;
    private final List<Trigger> triggers;

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
    }

    // Reverses the XOR masking applied to the string literals.
    private static String decode(String value) {
        final char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int mask;
            // The mask repeats every five characters: index 0 uses 17, index 4 uses 115, and index
            // 5 wraps back to 17.
            switch (index % 5) {
                case 0: mask = 17; break;
                case 1: mask = 78; break;
                case 2: mask = 55; break;
                case 3: mask = 91; break;
                default: mask = 115; break;
            }
            // XOR with the same mask is its own inverse, so applying this step twice gives back
            // the input.
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    ExperimentConfig(final String experimentId, final String experimentName,
                     final Audience audience, final Constraints constraints,
                     final List<Trigger> triggers) {
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.audience = audience;
        this.constraints = constraints;
        // The view wraps rather than copies, so code holding this object cannot change the
        // triggers, but the caller that passed the list still can.
        this.triggers = Collections.unmodifiableList(triggers);
    }

    /**
     * Lets checked exceptions raised while parsing escape without a throws clause.
     */
    @SneakyThrows
    public static ExperimentConfig parse(final JSONObject input, final HookContext parseContext) {
        // A missing or empty id falls back to strings[0]; optString yields an empty string, not
        // null, for a missing key.
        String id = input.optString(strings[3]);
        if (id == null || "".equals(id)) {
            id = strings[0];
        }
        String displayName = input.optString(strings[1]);
        if (displayName == null || "".equals(displayName)) {
            displayName = strings[5];
        }
        final Audience audience = Audience.parse(input, parseContext);
        final Constraints constraints = Constraints.parse(input, parseContext);
        // Triggers are required: optJSONArray gives null when the key is absent or not an array,
        // and parsing stops with MissingValueException.
        final JSONArray triggersArray = input.optJSONArray(strings[4]);
        if(triggersArray == null) {
            throw new MissingValueException(strings[2]);
        }

        final List<Trigger> triggers = Trigger.parseList(triggersArray);

        return new ExperimentConfig(id, displayName, audience, constraints, triggers);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject data = new JSONObject();
        // Audience and constraints write their own keys first; because put replaces existing keys,
        // the id, name and triggers written afterwards win any clash.
        audience.writeTo(data);
        constraints.writeTo(data);
        data.put(strings[8], experimentId);
        data.put(strings[6], experimentName);

        if (triggers != null) {
            data.put(strings[7], Trigger.toJsonArray(triggers));
        }

        return data;
    }

    /**
     * Wraps this experiment as a single ExperimentInfo entry paired with the same trigger list.
     */
    public EventBatch toBatch() {
        final List<ExperimentInfo> experimentInfo = new ArrayList<>();
        experimentInfo.add(new ExperimentInfo(experimentName, experimentId));
        return new EventBatch(experimentInfo, triggers);
    }

    @Override
    public List<RuleCondition> getConstraintConditions() {
        return constraints.getItems();
    }

    @Override
    public List<RuleCondition> getAudienceConditions() {
        return audience.getItems();
    }

    @Override
    public List<Nestable> getVariants() {
        // An experiment has no nested variants, so rule processing stops at this level.
        return Collections.emptyList();
    }

    @Override
    public boolean accept(RuleAcceptor processor) {
        // Double dispatch: the processor picks its handling for this type, and its answer is
        // returned unchanged.
        return processor.accepts(this);
    }
}
