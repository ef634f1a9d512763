/*
 * A static map from name to a list of variables, guarded by the class lock. getVariables copies
 * both the map and each list, so callers can change what they get without touching the registry;
 * the variables themselves are shared.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables declared by the app, by name.
 */
class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<>();

    static synchronized Map<String, List<ApptimizeVar>> getVariables() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
