/*
 * Keeps a map from key to on/off computed by evaluating each rule against a context; load builds a
 * new map and swaps it in whole.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Feature keys: each key is on when its rule matches. */
public class KeyProvider {
    private Map<String, Boolean> flags = new HashMap<>();

    public synchronized void load(Map<String, RuleCondition> definitions, EvalContext context) {
        Map<String, Boolean> loaded = new HashMap<>();
        for (Map.Entry<String, RuleCondition> entry : definitions.entrySet()) {
            // Only a result of exactly Boolean.TRUE counts as on; false or null both give false.
            loaded.put(entry.getKey(), Boolean.TRUE.equals(entry.getValue().evaluate(context)));
        }
        // Replacing the reference instead of clearing means a map returned earlier keeps its old
        // contents.
        flags = loaded;
    }

    /**
     * getKeys and getFlags return the same live map.
     */
    public synchronized Map<String, Boolean> getKeys() {
        return flags;
    }

    public synchronized Map<String, Boolean> getFlags() {
        return flags;
    }
}
