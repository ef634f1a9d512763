/*
 * Sends HTTP requests described by ApiRequest subclasses and reports each outcome through an
 * HttpCallback. Every public entry point wraps its arguments in a request object and hands it to
 * execute. execute and those entry points are synchronized on the client, so one client runs one
 * request at a time. execute checks connectivity, opens the connection, sets headers, writes an
 * optional body and then routes on the status code to onNotModified, onResponse or onError. The
 * connection is disconnected when execute finishes, and checked exceptions pass out unwrapped
 * through rethrow.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs HTTP requests and hands their results to callbacks.
 */
public class ApiClient {
    /**
     * Filled once by the static block below; each index used in the class selects a fixed header
     * name, header value, charset or log fragment.
     */
    private static final String[] strings;

    static {
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
        TAG = ApiClient.class.getSimpleName();
    }

    /**
     * execute reads this once on entry, so changing it while a request is running has no effect on
     * that request.
     */
    public static boolean debugMode = false;
    static final String TAG;
    private final AppInfo appInfo;
    final String apiKey;
    final ClientSettings settings;
    private final HookContext environment;
    final Random random;
    /**
     * Consulted before every request; when it reports offline, no connection is opened and only
     * onComplete is called.
     */
    private final NetworkGate connectivity;

    public ApiClient(ClientSettings settings, Random random, AppInfo appInfo, String apiKey, HookContext environment, NetworkGate connectivity) {
        this.settings = settings;
        this.random = random;
        this.appInfo = appInfo;
        this.apiKey = apiKey;
        this.environment = environment;
        this.connectivity = connectivity;
    }

    /**
     * Restores an obfuscated string literal.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles with the character position modulo 5, so positions 0, 5 and 10 share
            // a key and position 7 uses the case 2 key.
            switch (index % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal restored values share one String instance.
        return new String(chars).intern();
    }

    /**
     * Reads the whole stream into memory and decodes it with the charset named by the table.
     * Malformed JSON is logged and yields null, while I/O or charset failures propagate unchecked
     * through rethrow.
     */
    JSONObject parseJson(InputStream stream) {
        try {
            try {
                return new JSONObject(new String(CryptoUtils.readBytes(stream), strings[1]));
            } catch (JSONException e) {
                Logger.error(TAG, strings[0], e);
                return null;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void setHeaders(HttpURLConnection connection, String authToken) {
        // Combines the device model from AppInfo with DeviceInfo.describe(), joined by fixed
        // literals from the table.
        String headerValue = strings[5] + this.appInfo.deviceModel + strings[3] + DeviceInfo.describe();
        connection.setRequestProperty(strings[10], headerValue);
        connection.setRequestProperty(strings[2], this.apiKey);
        connection.setRequestProperty(strings[8], strings[9]);
        connection.setRequestProperty(strings[6], strings[7]);
        // The API key is sent on every request, but the token header is sent only when the request
        // carries a token.
        if (authToken != null) {
            connection.setRequestProperty(strings[4], authToken);
        }
    }

    private synchronized <T> void execute(ApiRequest<T> apiRequest, HttpCallback<T> httpCallback) {
        try {
            boolean debug = debugMode;
            // Offline requests end with onComplete alone and get no response or error callback.
            if (this.connectivity.isOffline()) {
                httpCallback.onComplete();
                return;
            }

            Logger.debugLocal(TAG, strings[20] + apiRequest.name + strings[17] + apiRequest.url);
            HttpURLConnection connection = null;
            try {
                connection = this.openConnection(new URL(apiRequest.url));
                this.setHeaders(connection, apiRequest.authToken);
                connection.setRequestMethod(strings[18]);
                // A body switches the request to the second method and adds a content-type header.
                // All of this must happen before getOutputStream, which connects;
                // HttpURLConnection rejects setup changes after that.
                if (apiRequest.body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod(strings[23]);
                    connection.setRequestProperty(strings[19], strings[14]);
                    DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                    byte[] bytes = CryptoUtils.toBytes(apiRequest.body);
                    // An empty encoded body is still sent, but it is recorded as a diagnostic
                    // event first.
                    if (bytes.length == 0) {
                        this.environment.getEventLogger().log(DiagnosticEventType.D);
                    }

                    output.write(bytes);
                    output.flush();
                    output.close();
                }

                // Sends the request if it has not gone out yet, then blocks until the status line
                // arrives.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Logger.debugTagged(TAG, strings[11] + apiRequest.name);
                    httpCallback.onNotModified();
                    if (!debug) {
                        return;
                    }
                }

                // Only a 200 status is parsed. The request's parse consumes the stream, and its
                // result goes to onResponse with the live connection, which is disconnected in the
                // finally block after the callback returns.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                    httpCallback.onResponse(apiRequest.parse(input), connection);
                    if (!debug) {
                        return;
                    }
                }

                // Any other status, for example 404 or 500, is logged with its code and reported
                // as an error.
                Logger.warningTagged(TAG, strings[16] + apiRequest.name + strings[13] + responseCode);
                httpCallback.onError();
            } catch (MalformedURLException e) {
                Logger.warning(TAG, strings[15] + apiRequest.name + strings[12], e);
                httpCallback.onError();
            } catch (IOException e) {
                Logger.warning(TAG, strings[21] + apiRequest.name + strings[22], e);
                httpCallback.onError();
            } finally {
                // connection is still null if URL construction or openConnection failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public HttpURLConnection openConnection(URL url) {
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public synchronized HttpURLConnection requestConnection(String url, String body) {
        // execute runs on this thread, so by the time get is called the reference holds whatever
        // ResultHolderCallback stored, or its initial null.
        AtomicReference<HttpURLConnection> reference = new AtomicReference<>();
        this.execute(new ConnectionRequest(this, url, body), new ResultHolderCallback(this, reference));
        return reference.get();
    }

    /**
     * The fetch methods differ only in which ApiRequest subclass they build; turning the response
     * into the callback's type is that subclass's job.
     */
    public synchronized void fetchVariantKeys(String resource, HttpCallback<Set<String>> httpCallback) {
        this.execute(new StringSetRequest(this, resource), httpCallback);
    }

    public synchronized void fetchConfig(String url, String authToken, HttpCallback<JSONObject> httpCallback) {
        this.execute(new ConfigRequest(this, url, authToken), httpCallback);
    }

    public synchronized void fetchProfile(String resource, String extra, HttpCallback<JSONObject> httpCallback) {
        this.execute(new ProfileRequest(this, resource, extra), httpCallback);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged, including
        // checked ones. The RuntimeException return type lets callers write throw rethrow(...) to
        // satisfy flow analysis.
        throw (T) thrown;
    }
}
