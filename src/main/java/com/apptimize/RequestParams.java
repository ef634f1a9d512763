/*
 * Packs the user ids, device id, attributes, group memberships, origin and limit into one
 * positional JSON array.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user and device that the editor's variants are reported for.
 */
class RequestParams {
    final String userId;
    final String customerUserId;
    final String deviceId;
    final Map<String, Object> attributes;
    final Map<String, Set<String>> groups;
    final RequestOrigin origin;
    final int limit;

    RequestParams(String userId, String customerUserId, String deviceId, Map<String, Object> attributes,
            Map<String, Set<String>> groups, RequestOrigin origin, int limit) {
        this.userId = userId;
        this.customerUserId = customerUserId;
        this.deviceId = deviceId;
        this.attributes = attributes;
        this.groups = groups;
        this.origin = origin;
        this.limit = limit;
    }

    JSONArray toJson() throws JSONException {
        JSONObject groupJson = new JSONObject();
        // Each group's set of names becomes a JSON array in the set's iteration order; a null
        // groups map throws NullPointerException here.
        for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
            groupJson.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        // The order is fixed as [userId, customerUserId, deviceId, attributes, groups, origin
        // name, limit], so inserting a slot shifts every later one.
        return new JSONArray().put(userId).put(customerUserId).put(deviceId)
                .put(new JSONObject(attributes)).put(groupJson).put(origin.name()).put(limit);
    }
}
