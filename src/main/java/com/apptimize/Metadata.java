/*
 * Wraps a ServerUpdate parsed from JSON; fromJson turns a JSONException into a checked
 * MetadataException with it as cause, and getSamples returns the update's tests.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Experiment metadata sent by the editor, and the variants it holds.
 */
class Metadata {
    private final ServerUpdate update;

    private Metadata(ServerUpdate update) {
        this.update = update;
    }

    static Metadata fromJson(JSONObject json, HookContext context) throws MetadataException {
        try {
            return new Metadata(ServerUpdate.fromJson(json, context));
        } catch (JSONException e) {
            throw new MetadataException(e);
        }
    }

    ServerUpdate getUpdate() {
        return update;
    }

    List<TrackedItem> getSamples() {
        return update.getTests();
    }
}
