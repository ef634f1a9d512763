/*
 * Read access to a set of named attribute values: the whole set, membership of a key, or one
 * value.
 */
package com.apptimize;

import java.util.Map;

public interface AttributeLookup {
    Map<String, Object> collect();

    boolean contains(String key);

    Object get(String key);
}
