/*
 * Serializes an input string into a JSONObject. The object holds the base Serializer's output plus
 * one nested object with an entry per registered field serializer, keyed by field name. The type
 * name passed to the base class and the nested key both come from lookupStrings. The static
 * initializer fills lookupStrings when the class loads, so it is ready before any constructor
 * runs.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectSerializer extends Serializer<JSONObject> {
    private static final String lookupStrings[];
    private Map<String, Serializer<?>> fieldSerializers;

    JsonObjectSerializer(Map<String, Serializer<?>> serializers) {
        super(lookupStrings[0], JSONObject.class);
        // Keeping its own HashMap means later changes to the caller's map do not change which
        // fields this serializer writes.
        this.fieldSerializers = new HashMap<>(serializers);
    }

    @Override
    protected JSONObject serialize(String input) throws JSONException {
        int flag = Serializer.flag;
        // The base result is extended in place and returned. The field entries are added on top of
        // whatever the base class produced.
        JSONObject json = super.serialize(input);
        JSONObject allFields = new JSONObject();
        for (Map.Entry<String, Serializer<?>> entry : this.fieldSerializers.entrySet()) {
            // Every field serializer receives the whole input string, not a slice of it. A
            // JSONException from any of them stops serialization and propagates.
            allFields.put(entry.getKey(), entry.getValue().serialize(input));
            if (flag != 0) {
                CompletionCallback.counter++;
                break;
            }
        }
        // If the base output already has this key, put replaces it with the nested field object.
        json.put(lookupStrings[1], allFields);
        return json;
    }

    static {
        // Fills two slots in two passes. The first pass starts with step -1, takes the default
        // branch, stores slot 0 and sets up slot 1 with step 0. The second pass stores slot 1 and
        // publishes the array. In each pass, every character is XORed with one of five values
        // chosen by its position modulo 5.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true) {
            int step = next;
            char[] dataChars = encoded.toCharArray();
            int dataLength = dataChars.length;
            int groupIndex = 0;
            boolean decodeNext = dataLength == 1;
            while (true) {
                if (decodeNext) {
                    int ch;
                    switch (groupIndex % 5) {
                        case 0:
                            ch = 64;
                            break;
                        case 1:
                            ch = 80;
                            break;
                        case 2:
                            ch = 24;
                            break;
                        case 3:
                            ch = 60;
                            break;
                        default:
                            ch = 73;
                            break;
                    }
                    dataChars[groupIndex] = (char) (dataChars[groupIndex] ^ ch);
                    groupIndex++;
                    decodeNext = false;
                    continue;
                }
                if (dataLength <= groupIndex) {
                    String value = new String(dataChars).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            lookupStrings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                decodeNext = true;
            }
        }
    }
}
