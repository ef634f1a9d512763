/*
 * Sends a body to a URL; parse returns null, so callers get no response value.
 */
package com.apptimize;

import java.io.InputStream;

class ConnectionRequest extends ApiRequest<Object> {

    ConnectionRequest(ApiClient client, String url, String body) {
        super(client);
        this.url = url;
        this.body = body;
    }

    @Override
    public Object parse(InputStream data) {
        return null;
    }
}
