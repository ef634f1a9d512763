package com.apptimize;

import org.json.JSONException;

/** Parses a persisted string back into its value. */
public interface ValueParser<T> {
    T parse(String value) throws JSONException;
}
