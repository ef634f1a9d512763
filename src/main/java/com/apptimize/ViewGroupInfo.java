/*
 * Describes a view group as a JSON object built from its child count and whether it clips its
 * children.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewGroupInfo {
    public static JSONObject describe(ViewGroup group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", group.getChildCount());
        json.put("", group.getClipChildren());
        return json;
    }
}
