package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON form of a RemoteSetting, under the keys RemoteSetting.fromJson reads. */
class RemoteSettingJson extends JSONObject {
    final RemoteSetting owner;

    RemoteSettingJson(RemoteSetting owner) throws JSONException {
        this.owner = owner;
        // Settings, label and type go under keys 1, 2 and 0. The order of RemoteSetting.keys
        // decides the names.
        this.put(RemoteSetting.keys[1], new DeviceTargetJson(owner.settings));
        this.put(RemoteSetting.keys[2], owner.label);
        this.put(RemoteSetting.keys[0], owner.type);
    }
}
