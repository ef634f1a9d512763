package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The device a remote setting is meant for, with the event rules it carries (JSON form: DeviceTargetJson). */
public class DeviceTarget {
    public final List<EventBatch> rules;
    public final String deviceId;
    public final Object value;

    DeviceTarget(List<EventBatch> rules, String deviceId, Object value) {
        this.rules = rules;
        this.deviceId = deviceId;
        this.value = value;
    }

    public static DeviceTarget parse(JSONObject json) throws JSONException {
        // Key names come from DeviceTargetJson, so reading and writing agree. Rules and device id
        // are required; a missing value becomes null.
        return new DeviceTarget(EventBatch.listFromJson(json.getJSONArray(DeviceTargetJson.keys[1])),
                json.getString(DeviceTargetJson.keys[2]), json.opt(DeviceTargetJson.keys[0]));
    }
}
