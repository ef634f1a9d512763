/*
 * Callback for a JSON response that has a fixed key, no default value, and is marked cacheable. A
 * non-null result is logged and stored as the attribute store's SDK configuration.
 */
package com.apptimize;

import org.json.JSONObject;

class ConfigResponseHandler extends Callback<JSONObject> {
    final AttributeStore attributeStore;

    /**
     * Both entries are computed once when the class loads. Index 0 is the callback key and index 1
     * is the log message.
     */
    private static final String[] strings = {decode(""), decode("")};

    ConfigResponseHandler(AttributeStore attributeStore) {
        this.attributeStore = attributeStore;
    }

    /** Decodes an obfuscated string literal. */
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by its index modulo 5. The result
        // is interned, so equal inputs give the same String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 115;
                    break;
                case 2:
                    mask = 62;
                    break;
                case 3:
                    mask = 120;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public String getKey() {
        return strings[0];
    }

    @Override
    public JSONObject getDefault() {
        return null;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void onResult(JSONObject response) {
        // A null response is ignored, so any configuration stored earlier stays in place.
        if (response != null) {
            Logger.info(AttributeStore.TAG, strings[1]);
            attributeStore.sdkConfig = response;
        }
    }
}
