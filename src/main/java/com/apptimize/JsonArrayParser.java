package com.apptimize;

import org.json.JSONArray;

final class JsonArrayParser implements StringParser<JSONArray> {
    @Override
    public JSONArray parse(final String string) {
        return new JSONArray(string);
    }
}
