/*
 * Turns the images that event batches refer to into cached drawables. Keyed items whose keys are
 * in supportedNames pass their values to converters, and those converters all collect URIs into
 * one shared queue. enqueue then sends each uncached URI, by its scheme, to the listener or to the
 * asynchronous ImageLoader, or drops it. Loaded bitmaps come back through onBitmapLoaded, either
 * directly or through handleJsonResponse, and are cached and taken out of the pending set. When
 * that set is empty for the newest generation, a LoadCallbackRunner is scheduled. A generation
 * counter tags each enqueue, so a result from an older request cannot trigger completion.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the images that events refer to and keeps them as drawables.
 */
public class ImageManager implements UpdateHandler, SyncedComponent
{
    final static String TAG;

    /**
     * Listener whose onPreFetch method receives the URIs that it is responsible for fetching.
     */
    UriListener listener;
    /**
     * Fetches bitmaps for URIs whose scheme is messages[0] or messages[1], and reads them back
     * from disk in postprocess; its results arrive through a UriBitmapForwarder wrapping this
     * manager.
     */
    final ImageLoader bitmapStore;
    /**
     * Cache of finished drawables keyed by URI; enqueue skips any URI found here, and isCached
     * checks against it.
     */
    Map<URI,Drawable> drawablesByUri = new HashMap<>();
    /**
     * Reverse lookup from drawable to URI, held weakly so that an entry here alone does not keep a
     * drawable alive.
     */
    Map<Drawable,URI> uriByDrawable = new WeakHashMap<>();

    /**
     * URIs still being loaded for the current generation; enqueue clears it, and completion fires
     * only once it is empty again.
     */
    private Set<URI> pendingUris = new HashSet<>();
    /**
     * Generation at which each listener-fetched URI was requested, so handleJsonResponse can
     * report the response under that request id.
     */
    private Map<URI,Integer> uriRequestIds = new HashMap<>();

    /**
     * Completion callbacks keyed by generation; enqueue registers one list per generation.
     */
    Map<Integer,List<CompletionCallback>> callbacksByRequest = new ConcurrentHashMap<>();

    final HookContext hookContext;
    private final Context appContext;
    private final ActivityDispatcher scheduler;
    private Map<String,Converter<?,?>> converters;
    private UriQueue uriQueue;
    /**
     * Incremented by every enqueue; a request id other than the current value marks a superseded
     * request.
     */
    private int generation = 0;
    final RequestTracker requestTracker = new RequestTracker(this);

    Invocation completionSender;
    RequestDispatcher fetchRequestSender;

    public static int instanceCount;

    private static final String[] messages;
    private static final Set<String> supportedNames;

    static {
        // Builds the 25-entry messages table: each pass runs the current string through the
        // character loop, stores the result in the next slot, and starts over, ending after slot
        // 24.
        String value = "";
        int state = -1;
        String[] strings = new String[25];
        int slot = 0;
        outer:
        while (true) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            int pos = 0;
            // A one-character string goes straight to the else branch, so position 0 is
            // transformed before the length check runs.
            boolean decodeFirst = length == 1;
            while (true) {
                if (!decodeFirst) {
                    char key;
                    if (length <= pos) {
                        value = new String(chars).intern();
                        // The state picks the slot for the finished string: the default case
                        // (state -1) fills slot 0, case n fills slot n+1, and case 23 fills slot
                        // 24 and leaves the loop.
                        switch (state) {
                            case 0:
                                strings[slot] = value;
                                value = "";
                                state = 1;
                                slot = 2;
                                continue outer;
                            case 1:
                                strings[slot] = value;
                                value = "";
                                state = 2;
                                slot = 3;
                                continue outer;
                            case 2:
                                strings[slot] = value;
                                value = "";
                                state = 3;
                                slot = 4;
                                continue outer;
                            case 3:
                                strings[slot] = value;
                                value = "";
                                state = 4;
                                slot = 5;
                                continue outer;
                            case 4:
                                strings[slot] = value;
                                value = "";
                                state = 5;
                                slot = 6;
                                continue outer;
                            case 5:
                                strings[slot] = value;
                                value = "";
                                state = 6;
                                slot = 7;
                                continue outer;
                            case 6:
                                strings[slot] = value;
                                value = "";
                                state = 7;
                                slot = 8;
                                continue outer;
                            case 7:
                                strings[slot] = value;
                                value = "";
                                state = 8;
                                slot = 9;
                                continue outer;
                            case 8:
                                strings[slot] = value;
                                value = "";
                                state = 9;
                                slot = 10;
                                continue outer;
                            case 9:
                                strings[slot] = value;
                                value = "";
                                state = 10;
                                slot = 11;
                                continue outer;
                            case 10:
                                strings[slot] = value;
                                value = "";
                                state = 11;
                                slot = 12;
                                continue outer;
                            case 11:
                                strings[slot] = value;
                                value = "";
                                state = 12;
                                slot = 13;
                                continue outer;
                            case 12:
                                strings[slot] = value;
                                value = "";
                                state = 13;
                                slot = 14;
                                continue outer;
                            case 13:
                                strings[slot] = value;
                                value = "";
                                state = 14;
                                slot = 15;
                                continue outer;
                            case 14:
                                strings[slot] = value;
                                value = "";
                                state = 15;
                                slot = 16;
                                continue outer;
                            case 15:
                                strings[slot] = value;
                                value = "";
                                state = 16;
                                slot = 17;
                                continue outer;
                            case 16:
                                strings[slot] = value;
                                value = "";
                                state = 17;
                                slot = 18;
                                continue outer;
                            case 17:
                                strings[slot] = value;
                                value = "";
                                state = 18;
                                slot = 19;
                                continue outer;
                            case 18:
                                strings[slot] = value;
                                value = "";
                                state = 19;
                                slot = 20;
                                continue outer;
                            case 19:
                                strings[slot] = value;
                                value = "";
                                state = 20;
                                slot = 21;
                                continue outer;
                            case 20:
                                strings[slot] = value;
                                value = "";
                                state = 21;
                                slot = 22;
                                continue outer;
                            case 21:
                                strings[slot] = value;
                                value = "";
                                state = 22;
                                slot = 23;
                                continue outer;
                            case 22:
                                strings[slot] = value;
                                value = "";
                                state = 23;
                                slot = 24;
                                continue outer;
                            case 23:
                                strings[slot] = value;
                                break outer;
                            default:
                                strings[slot] = value;
                                value = "";
                                state = 0;
                                slot = 1;
                                continue outer;
                        }
                    }
                    char encoded = chars[pos];
                    // The XOR key cycles through five characters by position; for example,
                    // position 7 gives 7 % 5 = 2 and so uses the third key.
                    switch (pos % 5) {
                        case 0:
                            key = 'G';
                            break;
                        case 1:
                            key = 'S';
                            break;
                        case 2:
                            key = '(';
                            break;
                        case 3:
                            key = 'n';
                            break;
                        default:
                            key = '>';
                            break;
                    }
                    chars[pos] = (char)(encoded ^ key);
                    pos++;
                } else {
                    char encoded = chars[pos];
                    char key;
                    switch (pos % 5) {
                        case 0:
                            key = 'G';
                            break;
                        case 1:
                            key = 'S';
                            break;
                        case 2:
                            key = '(';
                            break;
                        case 3:
                            key = 'n';
                            break;
                        default:
                            key = '>';
                            break;
                    }
                    chars[pos] = (char)(encoded ^ key);
                    pos++;
                    decodeFirst = false;
                }
            }
        }
        messages = strings;
        TAG = ImageManager.class.getSimpleName();
        // Must run after the messages table is built, because the constructor and every logging
        // path read from it.
        supportedNames = Collections.unmodifiableSet(new SortedNameSet());
    }

    public static boolean isSupported(String name) {
        // True only for names that the constructor gave a converter, since converters are created
        // from this same set.
        return (supportedNames.contains(name));
    }

    /**
     * Parses the string; a malformed URI is logged and ignored, and otherwise the tracker marks
     * that URI complete.
     */
    private void enqueueUri(String stringUri) {
        URI uri = null;
        try {
            uri = new URI(stringUri);
        } catch (URISyntaxException ex) {
            Logger.warningTagged(TAG, messages[19], ex);
        }

        if (uri != null) {
            requestTracker.markComplete(uri);
        }
    }

    private void fetchUri(String stringUri) {
        // The controller's service must be present before a single-URI load is started.
        hookContext.getController().requireService();
        URI uri = null;
        try {
            uri = new URI(stringUri);
        } catch (URISyntaxException ex) {
            Logger.warningTagged(TAG, messages[21], ex);
        }

        if (uri != null) {
            List<URI> uriList = new LinkedList<>();
            uriList.add(uri);
            // Wraps the URI in a one-element list so it takes the same route as batch loads, under
            // a new generation.
            enqueue(uriList, new LoadCompletion());
        }
    }

    @Override
    public long getElapsedTime() {
        return 0;
    }

    public ImageManager(Context context, ActivityDispatcher scheduler, ExecutorService executor, NetworkGate networkGate, HookContext hookContext) {
        // Keeps the application context rather than the caller's, so the long-lived drawables and
        // resources do not hold an activity.
        this.appContext = context.getApplicationContext();
        this.scheduler = scheduler;
        this.hookContext = hookContext;

        // If either lookup throws, the error is logged and the remaining senders stay null, but
        // construction goes on.
        try {
            this.completionSender = new MethodRegistry(this)
                    .addMethod(messages[22], ImageManager.class.getDeclaredMethod("", String.class))
                    .build(hookContext.getController());

            this.fetchRequestSender = new MethodProxyBuilder(this)
                    .addMethod(messages[24], ImageManager.class.getDeclaredMethod("", String.class))
                    .build(hookContext.getController());
        } catch (NoSuchMethodException ex) {
            Logger.errorTagged(TAG, messages[23], ex);
        }

        bitmapStore = new ImageLoader(
                new UriBitmapForwarder(this, null), context, executor, networkGate, requestTracker);

        uriQueue = new UriQueue();
        converters = new HashMap<>();
        // Every supported name gets a converter bound to the same uriQueue, so resolveUris gathers
        // all URIs from one batch into one queue.
        for (String name : supportedNames) {
            converters.put(name, Converters.forQueue(uriQueue));
        }

        if (CompletionCallback.instanceCount != 0) {
            instanceCount++;
        }
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public void setListener(UriListener listener) {
        this.listener = listener;
    }

    private static <S,T> void applyConverter(Converter<S,T> converter, Object value) throws JSONException {
        // The value's runtime type must match the converter's JSON class; for any other type,
        // JSONException is thrown with the offending value appended.
        if (converter.getJsonClass().isInstance(value)) {
            converter.fromJson(converter.getJsonClass().cast(value));
        } else {
            throw new JSONException(messages[16] + String.valueOf(value));
        }
    }

    private synchronized List<URI> resolveUris(List<EventBatch> events) {
        /* Passes the value of every keyed item that has a converter to that converter,
         * which collects the URIs in the queue.
         */

        List<Item> items = EventBatch.collectItems(events);
        // Clears what the previous call collected; this method is synchronized because the queue
        // is shared.
        uriQueue.reset();
        try {
            for (Item item : items) {
                if (!(item instanceof KeyedItem)) {
                    continue;
                }

                KeyedItem keyedItem = (KeyedItem)item;

                if (converters.containsKey(keyedItem.getKey())) {
                    applyConverter(converters.get(keyedItem.getKey()), keyedItem.getValue());
                }
            }
        } catch (JSONException ex) {
            Logger.warningTagged(TAG, messages[18], ex);
        } catch (UnsupportedApiException ex) {
            Logger.warningTagged(TAG, messages[17], ex);
        }

        return uriQueue.getUris();
    }

    public void load(List<EventBatch> events, CompletionCallback callback) {
        List<URI> uris = resolveUris(events);
        // With nothing to load, the callback runs at once on the caller's thread instead of
        // through the dispatcher.
        if (uris.isEmpty()) {
            callback.run();
        } else {
            enqueue(uris, callback);
        }
    }

    private synchronized void enqueue(List<URI> uris, CompletionCallback callback) {
        // Starting a new generation and clearing the pending set means loads still running for an
        // earlier request no longer hold up completion.
        generation++;
        pendingUris.clear();
        for (URI uri : uris) {
            if (drawablesByUri.containsKey(uri)) {
                continue;
            }

            Logger.debugTagged(TAG, messages[5] + uri);

            pendingUris.add(uri);

            // String.valueOf turns a missing scheme into the text "null", so such URIs fall
            // through to the unknown-scheme branch instead of throwing.
            String scheme = String.valueOf(uri.getScheme());

            if (scheme.equals(messages[3])) {
                // Without a listener, a URI of this scheme is dropped from the pending set so that
                // the request can still finish.
                if (listener != null) {
                    uriRequestIds.put(uri, generation);
                    listener.onPreFetch(uri);
                } else {
                    pendingUris.remove(uri);
                }
                continue;
            }

            if (scheme.equals(messages[1]) || scheme.equals(messages[0])) {
                // The loader is given the generation, and that generation comes back to
                // onBitmapLoaded as the request id.
                bitmapStore.fetchAsync(uri, generation);
                continue;
            }

            if (scheme.equals(messages[2])) {
                pendingUris.remove(uri);
                continue;
            }

            Logger.noticeTagged(TAG, messages[4] + uri);
            pendingUris.remove(uri);
        }

        // Registering the callback under this generation before the idle check lets a request
        // whose URIs were all cached or dropped complete at once.
        this.callbacksByRequest.put(generation, new ArrayList<>());
        this.callbacksByRequest.get(generation).add(callback);

        notifyIfIdle(generation);
    }

    private synchronized void notifyIfIdle(int request) {
        // Results tagged with an older generation are ignored here, although their bitmaps may
        // already have been cached.
        if (request != generation) {
            return;
        }

        if (pendingUris.isEmpty()) {
            // Completion is posted to the dispatcher instead of being run inline, and the tracker
            // is flushed at the same point.
            scheduler.enqueue(new LoadCallbackRunner(this, request));
            RequestTracker.flushPendingFor(requestTracker);
        }
    }

    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        // Wraps the bitmap with the application's resources, then records it in both maps before
        // taking the URI off the pending set.
        BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
        requestTracker.markComplete(uri);
        drawablesByUri.put(uri, drawable);
        uriByDrawable.put(drawable, uri);

        pendingUris.remove(uri);
    }

    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        Logger.infoTagged(TAG, messages[20] + uri);

        // A null bitmap, such as undecodable bytes from handleJsonResponse, still clears the URI
        // from the pending set so the request can complete without it.
        if (bitmap != null) {
            cacheBitmap(uri, bitmap);
        } else {
            pendingUris.remove(uri);
        }
        notifyIfIdle(requestId);
    }

    private byte[] decodeDataUri(String dataUri) throws IOException {
        // The prefix checked is messages[7], but the number of characters stripped is the length
        // of messages[8]; the rest is decoded as Base64.
        if (!dataUri.startsWith(messages[7])) {
            throw new IOException(messages[9] + dataUri);
        }

        String base64 = dataUri.substring(messages[8].length());
        return Base64.decode(base64);
    }

    public void handleJsonResponse(JSONObject response) {
        try {
            // Reads the image data and the URI from two response fields; a missing field ends the
            // method in the JSONException branch.
            byte[] data = decodeDataUri(response.getString(messages[14]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            URI uri = new URI(response.getString(messages[12]));

            // The raw bytes are stored before the bitmap is delivered, even if decoding produced
            // no bitmap.
            requestTracker.storeResponse(uri, data);

            // Only URIs handed to the listener by enqueue have a recorded generation; any other
            // response is logged and not cached.
            if (uriRequestIds.containsKey(uri)) {
                onBitmapLoaded(uri, bitmap, uriRequestIds.get(uri));
            } else {
                Logger.infoTagged(TAG, messages[10] + uri);
            }
        } catch (JSONException ex) {
            Logger.exceptionTagged(TAG, messages[15], ex);
        } catch (IOException ex) {
            Logger.exceptionTagged(TAG, messages[11], ex);
        } catch (URISyntaxException ex) {
            Logger.exceptionTagged(TAG, messages[13], ex);
        }
    }

    @Override
    public void preprocess(Operation op, CompletionCallback callback) {
        // Pre-processing is a plain load, so the callback waits until every image of the operation
        // is cached or dropped.
        load(op.getEvents(), callback);
    }

    @Override
    public void postprocess(Operation op, CompletionCallback callback) {
        List<URI> uris = resolveUris(op.getEvents());

        for (URI uri : uris) {
            // Reads each image synchronously from disk; the first one missing is logged and stops
            // the loop, leaving the rest of the URIs uncached.
            Bitmap bitmap = bitmapStore.readFromDisk(uri);
            if (bitmap == null) {
                Logger.noticeTagged(TAG, String.format(messages[6], uri));
                break;
            }
            cacheBitmap(uri, bitmap);
        }

        // The callback runs whether or not every image was found.
        callback.run();
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void reset() {

    }

    /**
     * Each call returns a new delegate.
     */
    public Delegate createDelegate() {
        return new DelegateImpl();
    }

    public synchronized boolean isCached(List<EventBatch> events) {
        // Resolving the URIs resets the shared queue, just as load does; an event list with no
        // URIs counts as cached.
        for (URI uri : resolveUris(events)) {
            if (!drawablesByUri.containsKey(uri)) {
                return false;
            }
        }

        return true;
    }
}
