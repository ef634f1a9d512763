/*
 * Receives an HTTP request's outcome: error, completion, a typed response with its connection, or
 * not-modified.
 */
package com.apptimize;

import java.net.HttpURLConnection;

public interface HttpCallback<T> {
    public void onError();

    public void onComplete();

    public void onResponse(T response, HttpURLConnection conn);

    public void onNotModified();
}
