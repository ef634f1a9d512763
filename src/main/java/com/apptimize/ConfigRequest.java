/*
 * An API request for a URL with an auth token, whose response body the client parses into a
 * JSONObject.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

class ConfigRequest extends ApiRequest<JSONObject> {

    ConfigRequest(ApiClient client, String url, String authToken) {
        super(client);
        this.url = url;
        this.authToken = authToken;
    }

    @Override
    public JSONObject parse(InputStream data) {
        return client.parseJson(data);
    }
}
