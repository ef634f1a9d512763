/*
 * Parses a string into an org.json JSONArray, letting JSONException propagate on malformed input.
 */
package com.apptimize;

import org.json.JSONArray;

final class JsonArrayParser implements ValueParser<JSONArray> {
    @Override
    public JSONArray parse(final String string) throws org.json.JSONException {
        return new JSONArray(string);
    }
}
