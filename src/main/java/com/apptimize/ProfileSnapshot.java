/*
 * Holds a fixed snapshot of variation records: a map from numeric id to VariationRecord, an
 * ordered list of records, and a version number. fromJson parses the map, the list and the
 * version, then applies override definitions to the map before building the snapshot. toJson
 * writes the map, list and version back out under its own keys. Every JSON key comes from
 * lookupStrings, filled by the static initializer. The getters return unmodifiable views, so
 * holders cannot change a snapshot after it is built.
 */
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
    /**
     * Each key is the numeric form of a JSON object key and equals the id of its record's
     * settingValue, because parseEntries checks this before inserting.
     */
    private final Map<Long, VariationRecord> entries;
    private final List<VariationRecord> items;
    private final long version;

    /**
     * An empty snapshot starts at version 1.
     */
    ProfileSnapshot() {
        this.entries = Collections.unmodifiableMap(new HashMap<>());
        this.items = Collections.unmodifiableList(new ArrayList<>());
        this.version = 1;
    }

    ProfileSnapshot(Map<Long, VariationRecord> entries, List<VariationRecord> items, long version) {
        // The unmodifiable views wrap new copies, so a caller who later changes the map or list
        // passed in does not change this snapshot.
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.version = version;
        if (entries == null || items == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Steps run in this order: map, list, version, then overrides. Overrides go last so that they
     * are applied to the local map while it can still be changed, before the constructor freezes
     * it. getLong throws JSONException when the version is missing or not numeric.
     */
    public static ProfileSnapshot fromJson(JSONObject json, HookContext hookCtx) throws JSONException {
        Map<Long, VariationRecord> entries = parseEntries(json, hookCtx);
        List<VariationRecord> items = parseItems(json, hookCtx);
        long version = json.getLong(lookupStrings[9]);
        parseOverrides(json, entries);
        return new ProfileSnapshot(entries, items, version);
    }

    /**
     * Returns an empty map when the section is absent. Each key is parsed as a long; a key such as
     * "abc" raises JSONException with the key appended to the message. A key that disagrees with
     * its record's id also throws, so one bad entry fails the whole fromJson call.
     */
    private static Map<Long, VariationRecord> parseEntries(JSONObject json, HookContext hookCtx) throws JSONException {
        boolean debug = DebugFlags.enabled;
        Map<Long, VariationRecord> entries = new HashMap<>();
        if (!json.has(lookupStrings[6])) {
            return entries;
        }
        JSONObject entriesJson = json.getJSONObject(lookupStrings[5]);
        Iterator<String> it = entriesJson.keys();
        while (it.hasNext()) {
            String jsonKey = it.next();
            Long id;
            try {
                id = Long.parseLong(jsonKey);
            } catch (NumberFormatException e) {
                throw new JSONException(lookupStrings[4] + jsonKey);
            }
            VariationRecord variationData = VariationRecord.fromJson(entriesJson.getJSONObject(jsonKey), hookCtx);
            if (!id.equals(variationData.settingValue.getId())) {
                throw new JSONException(lookupStrings[3]);
            }
            // Parsing the key again yields the same value already checked against the record's id,
            // so the map key and record id always agree.
            entries.put(Long.parseLong(jsonKey), variationData);
            if (debug) {
                return entries;
            }
        }
        return entries;
    }

    /**
     * getJSONArray throws when the array is missing or is not an array. Each element is first
     * tried as a VariationRecord. If that throws, a debug message is logged and the same element
     * is rebuilt through SettingDefinition and ComponentMapper. An element is dropped when both
     * attempts give null, and the order of the kept records follows the array.
     */
    private static List<VariationRecord> parseItems(JSONObject json, HookContext hookCtx) throws JSONException {
        boolean debug = DebugFlags.enabled;
        List<VariationRecord> items = new ArrayList<>();
        JSONArray itemsJson = json.getJSONArray(lookupStrings[11]);
        int i = 0;
        while (i < itemsJson.length()) {
            VariationRecord variation;
            try {
                variation = VariationRecord.fromJson(itemsJson.getJSONObject(i), hookCtx);
            } catch (JSONException e) {
                variation = null;
                Logger.debug(TAG, lookupStrings[10]);
            }
            if (variation == null) {
                // This path also runs when VariationRecord.fromJson returns null without throwing.
                // An exception here is not caught and aborts parsing.
                variation = ComponentMapper.buildComponent(SettingDefinition.fromJson(itemsJson.getJSONObject(i)));
            }
            if (variation != null) {
                items.add(variation);
            }
            if (debug) {
                return items;
            }
            i++;
        }
        return items;
    }

    /**
     * optJSONObject returns null when the key is missing or its value is not an object, and then
     * nothing changes. Each override's key must equal its definition's id, or JSONException is
     * thrown. ComponentMapper.putById decides how the definition is placed into the map.
     */
    private static void parseOverrides(JSONObject json, Map<Long, VariationRecord> entries) throws JSONException {
        boolean debug = DebugFlags.enabled;
        JSONObject allOverrides = json.optJSONObject(lookupStrings[7]);
        if (allOverrides == null) {
            return;
        }
        Iterator<String> it = allOverrides.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONObject jsonItem = allOverrides.getJSONObject(key);
            SettingDefinition component = SettingDefinition.fromJson(jsonItem);
            if (!key.equals(component.id)) {
                throw new JSONException(lookupStrings[8]);
            }
            ComponentMapper.putById(component, entries);
            if (debug) {
                return;
            }
        }
    }

    /**
     * Builds a new JSONObject on every call, with no state kept between calls.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(lookupStrings[0], entriesToJson());
        json.put(lookupStrings[1], itemsToJson());
        json.put(lookupStrings[2], this.version);
        return json;
    }

    private synchronized JSONObject entriesToJson() throws JSONException {
        boolean debug = DebugFlags.enabled;
        JSONObject json = new JSONObject();
        for (Map.Entry<Long, VariationRecord> entry : this.entries.entrySet()) {
            // Long keys are written as decimal strings. For example, id 42 becomes "42", the form
            // that parseEntries reads back with Long.parseLong.
            json.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (debug) {
                return json;
            }
        }
        return json;
    }

    private synchronized JSONArray itemsToJson() throws JSONException {
        boolean debug = DebugFlags.enabled;
        JSONArray json = new JSONArray();
        for (VariationRecord item : this.items) {
            json.put(item.toJson());
            if (debug) {
                return json;
            }
        }
        return json;
    }

    /**
     * The returned map is unmodifiable, so put or remove on it throws
     * UnsupportedOperationException.
     */
    public Map<Long, VariationRecord> getEntries() {
        return this.entries;
    }

    /**
     * The list is unmodifiable in the same way and keeps the order in which records were parsed.
     */
    public List<VariationRecord> getItems() {
        return this.items;
    }

    public long getVersion() {
        return this.version;
    }

    static {
        // Fills twelve slots, one per pass. The first pass, with step -1, takes the default branch
        // and stores slot 0. Step k then stores slot k+1, until step 10 stores slot 11, publishes
        // the array and sets TAG. In each pass, every character is XORed with one of five values
        // chosen by its position modulo 5.
        String[] strings = new String[12];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        decode:
        while (true) {
            int step = nextStep;
            char[] dataChars = encoded.toCharArray();
            int dataLength = dataChars.length;
            int charIndex = 0;
            boolean decodeNext = dataLength == 1;
            while (true) {
                if (decodeNext) {
                    int mask;
                    switch (charIndex % 5) {
                        case 0:
                            mask = 72;
                            break;
                        case 1:
                            mask = 7;
                            break;
                        case 2:
                            mask = 51;
                            break;
                        case 3:
                            mask = 118;
                            break;
                        default:
                            mask = 42;
                            break;
                    }
                    dataChars[charIndex] = (char) (dataChars[charIndex] ^ mask);
                    charIndex++;
                    decodeNext = false;
                    continue;
                }
                if (dataLength <= charIndex) {
                    String decodedString = new String(dataChars).intern();
                    switch (step) {
                        case 0:
                            target[index] = decodedString;
                            target = strings;
                            index = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[index] = decodedString;
                            target = strings;
                            index = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[index] = decodedString;
                            target = strings;
                            index = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[index] = decodedString;
                            target = strings;
                            index = 5;
                            encoded = "";
                            nextStep = 4;
                            continue decode;
                        case 4:
                            target[index] = decodedString;
                            target = strings;
                            index = 6;
                            encoded = "";
                            nextStep = 5;
                            continue decode;
                        case 5:
                            target[index] = decodedString;
                            target = strings;
                            index = 7;
                            encoded = "";
                            nextStep = 6;
                            continue decode;
                        case 6:
                            target[index] = decodedString;
                            target = strings;
                            index = 8;
                            encoded = "";
                            nextStep = 7;
                            continue decode;
                        case 7:
                            target[index] = decodedString;
                            target = strings;
                            index = 9;
                            encoded = "";
                            nextStep = 8;
                            continue decode;
                        case 8:
                            target[index] = decodedString;
                            target = strings;
                            index = 10;
                            encoded = "";
                            nextStep = 9;
                            continue decode;
                        case 9:
                            target[index] = decodedString;
                            target = strings;
                            index = 11;
                            encoded = "";
                            nextStep = 10;
                            continue decode;
                        case 10:
                            target[index] = decodedString;
                            lookupStrings = strings;
                            // TAG is the class's simple name and is used as the Logger tag in
                            // parseItems.
                            TAG = ProfileSnapshot.class.getSimpleName();
                            break decode;
                        default:
                            target[index] = decodedString;
                            target = strings;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                decodeNext = true;
            }
        }
    }
}
