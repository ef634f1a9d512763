/*
 * A condition whose toJson returns a new, empty JSONObject on each call.
 */
package com.apptimize;

import org.json.JSONObject;

public class HashCondition extends Condition {
    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }
}
