/*
 * Holds an ordered list of bucket ranges and converts it to and from a JSON array whose elements
 * are themselves arrays, one per range.
 */
package com.apptimize;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A list of bucket ranges.
 */
public class BucketRangeList {
    private List<BucketRange> items;

    private  BucketRangeList(final List<BucketRange> items){
        this.items = items;
    }

    public static BucketRangeList empty() {
        return new BucketRangeList(new ArrayList<BucketRange>());
    }

    public static BucketRangeList fromJson(final JSONArray jsonArray) throws JSONException {
        final List<BucketRange> bucketRanges = new ArrayList<>();
        // Each element must be a nested array, otherwise getJSONArray throws JSONException; a set
        // Component.flag stops the loop after the first element.
        for(int i=0; i!=jsonArray.length(); i++){
            bucketRanges.add(BucketRange.fromJson(jsonArray.getJSONArray(i)));
            if(Component.flag) break;
        }

        return new BucketRangeList(bucketRanges);
    }

    public JSONArray toJson(){
        final JSONArray result = new JSONArray();

        for (final BucketRange bucketRange : items) {
            result.put(bucketRange.toJson());
            if(Component.flag) break;
        }

        return result;
    }

    /**
     * Returns the internal list, not a copy, so changes made by the caller show up in toJson.
     */
    public List<BucketRange> getItems(){
        return this.items;
    }
}
