package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

/**
 * Converters from a JSON image value to its URI.
 */
class Converters {
    /** A converter that also adds every URI it reads to the queue. */
    static Converter<String, URI> forQueue(final UriQueue queue) {
        return new Converter<String, URI>() {
            @Override
            public String toJson(URI value) {
                // Writing does not queue anything; only reading adds to the queue.
                return value.toString();
            }

            @Override
            public URI fromJson(String value) throws JSONException {
                try {
                    // The URI is queued only after it parses, so a malformed string never reaches
                    // the queue.
                    URI uri = new URI(value);
                    queue.add(uri);
                    return uri;
                } catch (URISyntaxException e) {
                    // Syntax errors become JSONException, so callers handle them like any other
                    // bad JSON.
                    throw new JSONException(e);
                }
            }

            @Override
            public Class<String> getJsonClass() {
                return String.class;
            }

            @Override
            public Class<URI> getValueClass() {
                return URI.class;
            }
        };
    }
}
