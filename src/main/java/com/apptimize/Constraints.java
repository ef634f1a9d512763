/*
 * Reads an experiment's constraints array into RuleCondition items, keeps the JSON they came from,
 * and can write that JSON's top-level keys into another object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The filter items of an experiment, kept together with the JSON they were read from.
 */
public final class Constraints {
    /**
     * Shared instance returned for a null input; its source has no keys, so writeTo adds nothing.
     */
    public static final Constraints NONE = new Constraints(new JSONObject(), Collections.<RuleCondition>emptyList());

    private final JSONObject source;
    private final List<RuleCondition> items;

    private Constraints(final JSONObject source, final List<RuleCondition> items) {
        this.source = source;
        // The list is copied and wrapped, so later changes to the caller's list don't show and the
        // list from getItems can't be changed.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public static Constraints parse(final JSONObject input, final HookContext context) throws JSONException {
        return input == null ? NONE
                : new Constraints(input, RuleCondition.fromJsonArray(input.optJSONArray("constraints"), context));
    }

    public List<RuleCondition> getItems() {
        return items;
    }

    public void writeTo(final JSONObject data) {
        // Copies every top-level key of the source, overwriting same-named keys already in data; a
        // put that throws is skipped and the rest continue.
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            try {
                data.put(key, source.opt(key));
            } catch (JSONException ignored) {
            }
        }
    }
}
