package com.apptimize;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A list of bucket ranges.
 */
public class ResultList {
    private List<BucketRange> items;

    private  ResultList(final List<BucketRange> items){
        this.items = items;
    }

    public static ResultList empty() {
        return new ResultList(new ArrayList<BucketRange>());
    }

    public static ResultList fromJson(final JSONArray jsonArray) throws JSONException {
        final List<BucketRange> bucketRanges = new ArrayList<>();
        for(int i=0; i!=jsonArray.length(); i++){
            bucketRanges.add(BucketRange.fromJson(jsonArray.getJSONArray(i)));
            if(Component.flag) break;
        }

        return new ResultList(bucketRanges);
    }

    public JSONArray toJson(){
        final JSONArray result = new JSONArray();

        for (final BucketRange bucketRange : items) {
            result.put(bucketRange.toJson());
            if(Component.flag) break;
        }

        return result;
    }

    public List<BucketRange> getItems(){
        return this.items;
    }
}
