/*
 * Turns a response stream into a set of strings. parse reads the whole body, decodes it with the
 * charset named in the string table, parses it as a JSON array and adds each element to a HashSet.
 * The constructor fixes the request's url and name fields from its argument and the table.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class StringSetRequest extends ApiRequest<Set<String>> {
    private static final String[] STRINGS = decode(new String[] {"", "", ""});

    final ApiClient apiClient;

    public StringSetRequest(final ApiClient apiClient, String url) {
        super(apiClient);

        this.apiClient = apiClient;
        this.url = url;
        this.name = STRINGS[2];
    }

    @Override
    public Set<String> parse(InputStream inputStream) {
        try {
            // A read failure or an unknown charset name goes to the outer catch and is rethrown
            // unchanged.
            String responseBody = new String(CryptoUtils.readAll(inputStream), STRINGS[0]);

            try {
                JSONArray jsonArray = new JSONArray(responseBody);
                HashSet<String> result = new HashSet<String>();
                // Duplicate elements collapse into one entry and array order is lost; an empty
                // array gives an empty set.
                for (int i = 0; (jsonArray != null) && (i != jsonArray.length()); i++) {
                    result.add(jsonArray.getString(i));
                }

                return result;
            } catch (JSONException e) {
                Logger.error(ApiClient.TAG, STRINGS[1]);
                return null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates as is, whether checked
        // or not; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    // strings are stored XOR-encoded with a repeating five-value key
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ keyAt(k));
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 79;
            case 1:
                return 114;
            case 2:
                return 82;
            case 3:
                return 36;
            default:
                return 90;
        }
    }
}
