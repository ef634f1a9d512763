/*
 * Converts lists of batches to and from JSON arrays. Each batch object has an experiments array of
 * name and id pairs and an optional triggers array; listFromJson reads that form, listToJson
 * writes it through writeTo, and collectItems flattens every trigger's property and value into
 * items.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiments and triggers that a participant event reports.
 */
public class EventBatch {
    private static final String EXPERIMENTS = "experiments";
    private static final String TRIGGERS = "triggers";

    private final List<ExperimentInfo> experiments;
    private final List<Trigger> triggers;

    public EventBatch(final List<ExperimentInfo> experiments, final List<Trigger> triggers) {
        // Experiments are copied into an unmodifiable list, while triggers keep the caller's list,
        // which may be null.
        this.experiments = Collections.unmodifiableList(new ArrayList<>(experiments));
        this.triggers = triggers;
    }

    /**
     * A JSONException stops writing partway, leaving data with whatever was put before it.
     */
    public void writeTo(final JSONObject data) {
        try {
            final org.json.JSONArray infos = new org.json.JSONArray();
            for (final ExperimentInfo info : experiments) {
                infos.put(new JSONObject().put("name", info.getName()).put("id", info.getId()));
            }
            data.put(EXPERIMENTS, infos);
            // A null trigger list writes no triggers key rather than an empty array.
            if (triggers != null) {
                data.put(TRIGGERS, Trigger.toJsonArray(triggers));
            }
        } catch (JSONException ignored) {
        }
    }

    public static List<EventBatch> listFromJson(final org.json.JSONArray array) throws JSONException {
        final List<EventBatch> batches = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject data = array.getJSONObject(i);
            final List<ExperimentInfo> experiments = new ArrayList<>();
            final org.json.JSONArray infos = data.optJSONArray(EXPERIMENTS);
            // A missing experiments array gives an empty list; a missing name or id reads as an
            // empty string through optString.
            for (int j = 0; infos != null && j < infos.length(); j++) {
                experiments.add(new ExperimentInfo(infos.getJSONObject(j).optString("name"), infos.getJSONObject(j).optString("id")));
            }
            final org.json.JSONArray triggers = data.optJSONArray(TRIGGERS);
            // Missing triggers stay null, and getTriggers later returns an empty list for them.
            batches.add(new EventBatch(experiments, triggers == null ? null : Trigger.parseList(triggers)));
        }
        return batches;
    }

    public static org.json.JSONArray listToJson(final List<EventBatch> batches) {
        final org.json.JSONArray array = new org.json.JSONArray();
        for (final EventBatch batch : batches) {
            final JSONObject data = new JSONObject();
            batch.writeTo(data);
            array.put(data);
        }
        return array;
    }

    public List<Trigger> getTriggers() {
        return triggers == null ? Collections.<Trigger>emptyList() : triggers;
    }

    // The property and value of every change in the batches' triggers
    public static List<Item> collectItems(final List<EventBatch> batches) {
        final List<Item> items = new ArrayList<>();
        for (final EventBatch batch : batches) {
            for (final Trigger trigger : batch.getTriggers()) {
                // For example, two batches with one and two triggers give three items, in batch
                // order.
                items.add(new KeyedItem(trigger.getProperty(), trigger.getValue()));
            }
        }
        return items;
    }
}
