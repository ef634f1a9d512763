/*
 * Parses a string as a JSON object; malformed text makes the JSONObject constructor throw
 * JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectParser implements ValueParser<JSONObject> {
    @Override
    public JSONObject parse(final String string) throws JSONException {
        return new JSONObject(string);
    }
}
