/*
 * A hash map created with one attribute entry that also keeps a reference to the manager.
 */
package com.apptimize;

import java.util.HashMap;

class SingleAttributeMap extends HashMap<String, Object> {
    final ApptimizeExperimentManager manager;

    SingleAttributeMap(ApptimizeExperimentManager manager, String attribute, Object value) {
        this.manager = manager;
        put(attribute, value);
    }
}
