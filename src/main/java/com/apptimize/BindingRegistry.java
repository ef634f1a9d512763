/*
 * Holds the registered properties in a copy-on-write list, so lookups can iterate while others
 * register. findProperty returns the first registered property that applies to the view and has a
 * matching name as compared by DeviceInfo.areEqual, so registration order decides ties.
 * describeProperties lists, as JSON, each applicable property's current value and name.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view properties that visual changes can write, looked up by view and name.
 */
public class BindingRegistry {
    private final List<ViewProperty<?, ?, ?>> properties = new CopyOnWriteArrayList<>();
    private ViewBinder binder;

    public void register(ViewProperty<?, ?, ?> property) {
        properties.add(property);
    }

    public void attach(ViewBinder binder) {
        this.binder = binder;
    }

    public ViewProperty<?, ?, ?> findProperty(View view, String name) {
        for (ViewProperty<?, ?, ?> property : properties) {
            if (property.appliesTo(view) && DeviceInfo.areEqual(property.getName(), name)) {
                return property;
            }
        }
        // Returns null when no registered property applies to the view under that name.
        return null;
    }

    public JSONArray describeProperties(View view) {
        JSONArray json = new JSONArray();
        for (ViewProperty<?, ?, ?> property : properties) {
            if (!property.appliesTo(view)) {
                continue;
            }
            try {
                JSONObject entry = new JSONObject();
                entry.put("", property.getValue(view));
                entry.put("", property.getName());
                json.put(entry);
            } catch (JSONException | RuntimeException e) {
                Logger.warning(ViewBindingManager.TAG, property.getName(), e);
            }
        }
        return json;
    }
}
