/*
 * Keeps one attribute set per CustomAttributeKey in an EnumMap, with every access synchronized on
 * the store. update builds a merged copy and swaps it in, so a stored map is never changed in
 * place. Readers get new maps: one source, all sources flattened, or all sources nested by name.
 * The user id and SDK config are volatile fields assigned from outside.
 */
package com.apptimize;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

// The attribute sets that targeting reads, by source, and the user id that events carry
class AttributeStore {
    static final String TAG = AttributeStore.class.getSimpleName();

    volatile JSONObject sdkConfig;
    volatile String userId;

    private final Map<CustomAttributeKey, Map<String, Object>> attributes = new EnumMap<>(CustomAttributeKey.class);

    /**
     * The config argument is ignored, and the volatile field is returned as it stands.
     */
    String getUserId(HookContext config) {
        return userId;
    }

    // Merges the given values into a source's set (a null value removes its key); true if the set changed
    synchronized boolean update(CustomAttributeKey key, Map<String, Object> values) {
        Map<String, Object> current = attributes.get(key);
        Map<String, Object> next = current == null ? new HashMap<String, Object>() : new HashMap<>(current);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                next.remove(entry.getKey());
            } else {
                next.put(entry.getKey(), entry.getValue());
            }
        }
        attributes.put(key, next);
        // The merged map is stored even when nothing changed, and the result compares it with the
        // old contents. For example, {a:1} updated with {a:1, b:null} returns false, because the
        // value is already set and the removed key was absent.
        return !next.equals(current == null ? new HashMap<String, Object>() : current);
    }

    synchronized Object get(CustomAttributeKey key, String name) {
        Map<String, Object> values = attributes.get(key);
        return values == null ? null : values.get(name);
    }

    synchronized void invalidate(CustomAttributeKey key) {
        attributes.remove(key);
    }

    synchronized Map<String, Object> getAttributes(CustomAttributeKey key) {
        Map<String, Object> values = attributes.get(key);
        return values == null ? new HashMap<String, Object>() : new HashMap<>(values);
    }

    synchronized Map<String, Object> getStoredAttributes() {
        Map<String, Object> all = new HashMap<>();
        for (Map<String, Object> values : attributes.values()) {
            // A key present in several sources collides, and the value from the source that comes
            // later in enum order wins.
            all.putAll(values);
        }
        return all;
    }

    // Every source's set, by source name
    synchronized Map<String, Object> getAllAttributes() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<CustomAttributeKey, Map<String, Object>> entry : attributes.entrySet()) {
            // Nesting copies by source name keeps each source's keys apart, unlike
            // getStoredAttributes.
            all.put(entry.getKey().name(), new HashMap<>(entry.getValue()));
        }
        return all;
    }

    synchronized Map<String, Object> getDerivedAttributes() {
        return getAttributes(CustomAttributeKey.DERIVED);
    }
}
