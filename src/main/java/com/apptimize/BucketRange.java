/*
 * Holds a bucket range and converts it to and from a two-element JSON array, start first and then
 * end.
 */
package com.apptimize;

import org.json.JSONException;

import org.json.JSONArray;

/** A range [start, end) of buckets. */
public class BucketRange {
    private final int start;
    private final int end;

    public BucketRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static BucketRange fromJson(JSONArray json) throws JSONException {
        // getInt throws JSONException when the array has fewer than two elements or they are not
        // numbers.
        return new BucketRange(json.getInt(0), json.getInt(1));
    }

    public JSONArray toJson() {
        return new JSONArray().put(start).put(end);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
