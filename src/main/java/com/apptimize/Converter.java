package com.apptimize;

import org.json.JSONException;

/**
 * Turns a view's value of type T into its JSON form J and back.
 */
public interface Converter<J, T> {
    J toJson(T value) throws JSONException;

    T fromJson(J value) throws JSONException;

    /**
     * Class tokens are kept at runtime because the generic types are erased.
     */
    Class<J> getJsonClass();

    Class<T> getValueClass();
}
