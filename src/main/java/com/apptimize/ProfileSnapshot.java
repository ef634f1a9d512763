package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSnapshot {
    private static final String lookupStrings[];
    private static final String TAG;
    private final Map<Long, VariationRecord> entries;
    private final List<VariationRecord> items;
    private final long version;

    ProfileSnapshot() {
        this.entries = Collections.unmodifiableMap(new HashMap<>());
        this.items = Collections.unmodifiableList(new ArrayList<>());
        this.version = 1;
    }

    ProfileSnapshot(Map<Long, VariationRecord> entries, List<VariationRecord> items, long version) {
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.version = version;
        if (entries == null || items == null) {
            throw new NullPointerException();
        }
    }

    public static ProfileSnapshot fromJson(JSONObject json, HookContext hookCtx) throws JSONException {
        Map<Long, VariationRecord> entries = parseEntries(json, hookCtx);
        List<VariationRecord> items = parseItems(json, hookCtx);
        long version = json.getLong(lookupStrings[9]);
        parseOverrides(json, entries);
        return new ProfileSnapshot(entries, items, version);
    }

    private static Map<Long, VariationRecord> parseEntries(JSONObject json, HookContext hookCtx) throws JSONException {
        boolean DEBUG_MODE = DebugFlags.enabled;
        Map<Long, VariationRecord> entries = new HashMap<>();
        if (!json.has(lookupStrings[6])) {
            return entries;
        }
        JSONObject jObject = json.getJSONObject(lookupStrings[5]);
        Iterator it = jObject.keys();
        while (it.hasNext()) {
            String jsonKey = (String) it.next();
            Long id;
            try {
                id = Long.parseLong(jsonKey);
            } catch (NumberFormatException e) {
                throw new JSONException(lookupStrings[4] + jsonKey);
            }
            VariationRecord variationData = VariationRecord.fromJson(jObject.getJSONObject(jsonKey), hookCtx);
            if (!id.equals(variationData.metadata.getId())) {
                throw new JSONException(lookupStrings[3]);
            }
            entries.put(Long.parseLong(jsonKey), variationData);
            if (DEBUG_MODE) {
                return entries;
            }
        }
        return entries;
    }

    private static List<VariationRecord> parseItems(JSONObject json, HookContext hookCtx) throws JSONException {
        boolean DEBUG_MODE = DebugFlags.enabled;
        List<VariationRecord> items = new ArrayList<>();
        JSONArray jArray = json.getJSONArray(lookupStrings[11]);
        int i = 0;
        while (i < jArray.length()) {
            VariationRecord variation;
            try {
                variation = VariationRecord.fromJson(jArray.getJSONObject(i), hookCtx);
            } catch (JSONException e) {
                variation = null;
                Logger.debug(TAG, lookupStrings[10]);
            }
            if (variation == null) {
                variation = ComponentMapper.buildComponent(SettingDefinition.fromJson(jArray.getJSONObject(i)));
            }
            if (variation != null) {
                items.add(variation);
            }
            if (DEBUG_MODE) {
                return items;
            }
            i++;
        }
        return items;
    }

    private static void parseOverrides(JSONObject json, Map<Long, VariationRecord> entries) throws JSONException {
        boolean DEBUG_MODE = DebugFlags.enabled;
        JSONObject allOverrides = json.optJSONObject(lookupStrings[7]);
        if (allOverrides == null) {
            return;
        }
        Iterator it = allOverrides.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            JSONObject jsonItem = allOverrides.getJSONObject(key);
            SettingDefinition component = SettingDefinition.fromJson(jsonItem);
            if (!key.equals(component.id)) {
                throw new JSONException(lookupStrings[8]);
            }
            ComponentMapper.putById(component, entries);
            if (DEBUG_MODE) {
                return;
            }
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json;
        json = new JSONObject();
        json.put(lookupStrings[0], entriesToJson());
        json.put(lookupStrings[1], itemsToJson());
        json.put(lookupStrings[2], this.version);
        return json;
    }

    private synchronized JSONObject entriesToJson() throws JSONException {
        boolean flag = DebugFlags.enabled;
        JSONObject json = new JSONObject();
        for (Map.Entry entry : this.entries.entrySet()) {
            json.put(String.valueOf(entry.getKey()), ((VariationRecord) entry.getValue()).toJson());
            if (flag) {
                return json;
            }
        }
        return json;
    }

    private synchronized JSONArray itemsToJson() throws JSONException {
        boolean flag = DebugFlags.enabled;
        JSONArray json = new JSONArray();
        for (VariationRecord var : this.items) {
            json.put(var.toJson());
            if (flag) {
                return json;
            }
        }
        return json;
    }

    public Map<Long, VariationRecord> getEntries() {
        return this.entries;
    }

    public List<VariationRecord> getItems() {
        return this.items;
    }

    public long getVersion() {
        return this.version;
    }

    static {
        String[] strArr = new String[12];
        String[] lookupStrings2 = strArr;
        int lookupStringsIndex = 0;
        String temp = "";
        int lookupStringsByte = -1;
        decode:
        while (true) {
            int lookupStringsInt = lookupStringsByte;
            char[] dataChars = temp.toCharArray();
            int dataLength = dataChars.length;
            int groupIndex = 0;
            boolean decodeNext = dataLength == 1;
            while (true) {
                if (decodeNext) {
                    int ch;
                    switch (groupIndex % 5) {
                        case 0:
                            ch = 72;
                            break;
                        case 1:
                            ch = 7;
                            break;
                        case 2:
                            ch = 51;
                            break;
                        case 3:
                            ch = 118;
                            break;
                        default:
                            ch = 42;
                            break;
                    }
                    dataChars[groupIndex] = (char) (dataChars[groupIndex] ^ ch);
                    groupIndex++;
                    decodeNext = false;
                    continue;
                }
                if (dataLength <= groupIndex) {
                    String temp2 = new String(dataChars).intern();
                    switch (lookupStringsInt) {
                        case 0:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 2;
                            temp = "";
                            lookupStringsByte = 1;
                            continue decode;
                        case 1:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 3;
                            temp = "";
                            lookupStringsByte = 2;
                            continue decode;
                        case 2:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 4;
                            temp = "";
                            lookupStringsByte = 3;
                            continue decode;
                        case 3:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 5;
                            temp = "";
                            lookupStringsByte = 4;
                            continue decode;
                        case 4:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 6;
                            temp = "";
                            lookupStringsByte = 5;
                            continue decode;
                        case 5:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 7;
                            temp = "";
                            lookupStringsByte = 6;
                            continue decode;
                        case 6:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 8;
                            temp = "";
                            lookupStringsByte = 7;
                            continue decode;
                        case 7:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 9;
                            temp = "";
                            lookupStringsByte = 8;
                            continue decode;
                        case 8:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 10;
                            temp = "";
                            lookupStringsByte = 9;
                            continue decode;
                        case 9:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 11;
                            temp = "";
                            lookupStringsByte = 10;
                            continue decode;
                        case 10:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings = strArr;
                            TAG = ProfileSnapshot.class.getSimpleName();
                            break decode;
                        default:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings2 = strArr;
                            lookupStringsIndex = 1;
                            temp = "";
                            lookupStringsByte = 0;
                            continue decode;
                    }
                }
                decodeNext = true;
            }
        }
    }
}
