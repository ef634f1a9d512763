/*
 * An HTTP callback that keeps only the connection from a response, in a shared AtomicReference.
 * Errors, completion and not-modified do nothing, so in those cases the reference keeps its
 * earlier value.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ResultHolderCallback implements HttpCallback<Object> {
    final ApiClient client;
    final AtomicReference<HttpURLConnection> result;

    ResultHolderCallback(ApiClient client, AtomicReference<HttpURLConnection> result) {
        this.client = client;
        this.result = result;
    }

    @Override
    public void onError() {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onResponse(Object response, HttpURLConnection conn) {
        result.set(conn);
    }

    @Override
    public void onNotModified() {
    }
}
