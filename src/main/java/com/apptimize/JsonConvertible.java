/*
 * A contract for objects that render themselves as a JSONObject, which may throw JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible {
    JSONObject toJson() throws JSONException;
}
