/*
 * Base for one call run by ApiClient: subclasses fill url, optional token, body and log name, and
 * convert a 200 response stream into T.
 */
package com.apptimize;

import java.io.InputStream;

abstract class ApiRequest<T> {
    final ApiClient client;
    public String url;
    public String authToken;
    public String body;
    public String name;

    protected ApiRequest(ApiClient client) {
        this.client = client;
        this.url = null;
        this.authToken = null;
        this.body = null;
        this.name = null;
    }

    public abstract T parse(InputStream data);
}
