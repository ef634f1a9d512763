/*
 * Answers attribute lookups from the device info JSON built for the app's context, with the
 * debuggable flag taken from Apptimize.environment, turned into a string-keyed map.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONException;

import java.util.Map;

// The device and app facts that targeting rules can read
class ContextAttributes implements AttributeLookup {
    private final Context context;

    ContextAttributes(Context context) {
        this.context = context;
    }

    @Override
    public Map<String, Object> collect() {
        // Each call rebuilds the whole map, so contains followed by get builds it twice; a JSON
        // failure is rethrown as IllegalStateException.
        try {
            return JsonUtils.toStringMap(AppEnvironment.buildDeviceInfoJson(context, AppEnvironment.isDebuggable(context, Apptimize.environment)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean contains(String key) {
        return collect().containsKey(key);
    }

    @Override
    public Object get(String key) {
        return collect().get(key);
    }
}
