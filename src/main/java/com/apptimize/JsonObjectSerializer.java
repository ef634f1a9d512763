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
        this.fieldSerializers = new HashMap<>();
        this.fieldSerializers = new HashMap<>(serializers);
    }

    @Override
    protected JSONObject serialize(String input) throws JSONException {
        int flag = Serializer.flag;
        JSONObject json = super.serialize(input);
        JSONObject allFields = new JSONObject();
        for (Map.Entry entry : this.fieldSerializers.entrySet()) {
            allFields.put((String) entry.getKey(), ((Serializer) entry.getValue()).serialize(input));
            if (flag != 0) {
                CompletionCallback.counter++;
                break;
            }
        }
        json.put(lookupStrings[1], allFields);
        return json;
    }

    static {
        String[] decoded = new String[2];
        String[] target = decoded;
        int lookupStringsIndex = 0;
        String encoded = "";
        int lookupStringsByte = -1;
        decode:
        while (true) {
            int lookupStringsInt = lookupStringsByte;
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
                    switch (lookupStringsInt) {
                        case 0:
                            target[lookupStringsIndex] = value;
                            lookupStrings = decoded;
                            break decode;
                        default:
                            target[lookupStringsIndex] = value;
                            target = decoded;
                            lookupStringsIndex = 1;
                            encoded = "";
                            lookupStringsByte = 0;
                            continue decode;
                    }
                }
                decodeNext = true;
            }
        }
    }
}
