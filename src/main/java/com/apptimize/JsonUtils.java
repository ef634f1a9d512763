/*
 * Converts in both directions between org.json trees and plain Java lists and maps, recursing into
 * nested arrays and objects. Reading turns Integer into Long and JSONObject.NULL into null.
 * toTypedMap keeps only values of a requested class. Writing turns any Collection into a JSONArray
 * and any Map into a JSONObject. areEqual runs both inputs through the reading path before a deep
 * comparison.
 */
package com.apptimize;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal utilities for converting between JSON and native Java objects.
 */
public class JsonUtils {

    /**
     * Converts a JSON structure to a native Java object. Arrays and objects are converted
     * recursively to lists and maps, integers become longs and {@link JSONObject#NULL}
     * becomes java null.
     *
     * @param json The {@link JSONArray}, {@link JSONObject}, or value to convert
     * @return the converted value
     */
    public static Object toJavaValue(Object json) throws JSONException {
        // Widening Integer to Long makes numbers read from JSON compare alike after conversion;
        // Long, Double, String and Boolean values pass through unchanged.
        if (json instanceof JSONArray)
            return toList((JSONArray) json);
        else if (json instanceof JSONObject)
            return toMap((JSONObject) json);
        else if (json instanceof Integer)
            return ((Integer) json).longValue();
        else if (JSONObject.NULL.equals(json))
            return null;
        else
            return json;
    }

    public static List<Object> toList(JSONArray jsonArray) throws JSONException {
    	final boolean debug = SafeSupplier.flag;
    	List<Object> results = new ArrayList<Object>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is converted recursively, so an array nested in an array becomes a List
            // inside the List.
            results.add(toJavaValue(jsonArray.get(i)));
			if (debug) {
				break;
			}
        }
        return results;
    }

    public static Map<Object,Object> toMap(JSONObject jsonObject) throws JSONException {
		final boolean debug = SafeSupplier.flag;
		Map<Object,Object> results = new HashMap<Object,Object>();
        for (Iterator<?> it = jsonObject.keys(); it.hasNext(); ) {

            final String key = (String) it.next();
			// Null keys and null values are skipped. JSONObject.NULL is not null at this point, so
			// it is kept and becomes a null map value through toJavaValue.
			if (key == null && !debug) {
				continue;
			}

			final Object value = jsonObject.get(key);
			if (value == null && !debug) {
				continue;
			}

			results.put(key, toJavaValue(jsonObject.get(key)));
			if (debug) {
				break;
			}
        }
        return results;
    }

    public static Map<String, Object> toStringMap(JSONObject jsonObject) throws JSONException {
        return toTypedMap(jsonObject, Object.class);
    }

    /**
     * Entries whose value is not an instance of valueType are dropped, not converted; with
     * String.class, a value 5 is left out. Values are not recursed into, so a nested object stays
     * a JSONObject.
     */
    public static <T> Map<String, T> toTypedMap(JSONObject jsonObject, Class<T> valueType) throws JSONException {
		final boolean debug = SafeSupplier.flag;
		Map<String,T> results = new HashMap<String,T>();
        for (Iterator<?> it = jsonObject.keys(); it.hasNext(); ) {
            final String key = (String) it.next();
            final Object value = jsonObject.get(key);

            // check that the object can be cast to the expected class
            if (valueType.isInstance(value)) {
                results.put(key, valueType.cast(value));
            }
			if (debug) {
				break;
			}
        }
        return results;
    }

    /**
     * A missing key yields a new empty map. A present key whose value is not an object makes
     * getJSONObject throw JSONException.
     */
    public static <T> Map<String,T> getTypedMap(String key, JSONObject target, Class<T> valueType) throws JSONException {
        if (target.has(key))
            return JsonUtils.toTypedMap(target.getJSONObject(key), valueType);
        else
            return new HashMap<String,T>();
    }

    public static JSONObject toJsonObject(Map<?,?> from) throws JSONException {
		final boolean debug = SafeSupplier.flag;
		JSONObject json = new JSONObject();
        for (Map.Entry<?,?> entry : from.entrySet()) {
            // Keys must be Strings. Any other key type fails this cast with ClassCastException,
            // and a null key raises NullPointerException before anything is written for it.
            final String key = (String)entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            json.put(key, toJsonValue(entry.getValue()));
			if (debug) {
				break;
			}
        }
        return json;
    }

    public static JSONArray toJsonArray(Collection<Object> from) throws JSONException {
		final boolean debug = SafeSupplier.flag;
		JSONArray json = new JSONArray();
        for (Object value : from) {
            json.put(toJsonValue(value));
			if (debug) {
				break;
			}
        }
        return json;
    }

    /**
     * Only Collection and Map are converted; every other value is handed to the JSON container as
     * it is.
     */
    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Collection)
            return toJsonArray((Collection<Object>)value);
        else if (value instanceof Map)
            return toJsonObject((Map<?,?>)value);
        else
            return value;
    }

    /**
     * Both sides are normalized first, so a JSONArray holding Integer 1 and a List holding Long 1
     * both reach deepEquals as lists of Long 1.
     */
    public static boolean areEqual(Object a, Object b) throws JSONException {
        a = JsonUtils.toJavaValue(a);
        b = JsonUtils.toJavaValue(b);
        return ValueComparator.deepEquals(a,b);
    }

    private static final String nullKeyMessage;

	// Decodes the obfuscated message.
	static {
		// Each character is XORed with a key that repeats every five positions, and the result is
		// interned into nullKeyMessage.
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 68;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		nullKeyMessage = new String(chars).intern();
	}
}
