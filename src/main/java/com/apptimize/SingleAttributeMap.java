package com.apptimize;

import java.util.HashMap;

class SingleAttributeMap extends HashMap<String, Object> {
    final ApptimizeExperimentManager outer;

    SingleAttributeMap(ApptimizeExperimentManager outer, String attribute, Object value) {
        this.outer = outer;
        put(attribute, value);
    }
}
