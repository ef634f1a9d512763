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
                int counter = CompletionCallback.counter;
                counter++;
                CompletionCallback.counter = counter;
                break;
            }
        }
        json.put(lookupStrings[1], allFields);
        return json;
    }

    static {
        String[] strArr = new String[2];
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
                    String temp2 = new String(dataChars).intern();
                    switch (lookupStringsInt) {
                        case 0:
                            lookupStrings2[lookupStringsIndex] = temp2;
                            lookupStrings = strArr;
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
