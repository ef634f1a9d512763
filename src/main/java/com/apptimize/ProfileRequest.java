/*
 * An API request built from a URL and an auth token; the client parses its response stream into a
 * JSONObject.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

class ProfileRequest extends ApiRequest<JSONObject> {

    ProfileRequest(ApiClient client, String url, String authToken) {
        super(client);
        this.url = url;
        this.authToken = authToken;
    }

    @Override
    public JSONObject parse(InputStream data) {
        return client.parseJson(data);
    }
}
