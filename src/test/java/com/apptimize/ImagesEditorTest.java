/*
 * Exercises image loading, the disk cache, the editor preview, view collection, screenshot
 * compression and event reporting under Robolectric with native graphics. Each test first calls
 * Apptimize.setup and then works through the objects it built: the image manager and its bitmap
 * store, the view binding manager and the event reporter. Private methods and fields are reached
 * by reflection. Work that finishes on other threads is waited for with latches or with the await
 * polling helper. Shared helpers build PNG bytes, counting callbacks and that five-second polling
 * loop.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Images and the editor preview, through the objects that setup() builds. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesEditorTest extends SdkTestCase {

    /**
     * A minimal activity with one TextView whose starting text is "text", giving the editor tests
     * a view to find by path, change and then check for restoration.
     */
    public static class PreviewActivity extends Activity {
        /**
         * Package-visible so tests can build a view path to it and read back its text and
         * visibility after changes.
         */
        TextView text;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            text = new TextView(this);
            text.setText("text");
            root.addView(text);
            setContentView(root);
        }
    }

    /**
     * Checks two things: load with no batches runs its callback once before returning, and URIs
     * given straight to the private enqueue method still end their callbacks when they cannot be
     * loaded, leaving callbacksByRequest empty.
     */
    @Test
    public void imageLoadsCallBackAtOnceWhenNothingIsPendingAndWhenTheirUrisEnd() throws Exception {
        Apptimize.setup(app, "app-key");
        ImageManager images = Apptimize.viewBindingManager.imageManager;

        AtomicInteger atOnce = new AtomicInteger();
        // The empty list leaves nothing to fetch, so the count must already be 1 when load
        // returns, without any waiting.
        images.load(Collections.<EventBatch>emptyList(), counting(atOnce, null));
        assertEquals(1, atOnce.get());

        // load() hands its URIs to enqueue (no event key names an image while the names are hidden). Every scheme is
        // unhandled and a relative URI has none; a second load keeps the first one's callback.
        CountDownLatch ended = new CountDownLatch(2);
        // enqueue is private, so it is looked up by its exact parameter types and opened with
        // setAccessible before it is invoked.
        Method enqueue = ImageManager.class.getDeclaredMethod("enqueue", List.class, CompletionCallback.class);
        enqueue.setAccessible(true);
        // Each call gets its own counter but shares the latch, so the latch reaches zero only
        // after both requests have called back.
        enqueue.invoke(images, List.of(new URI("photo.png")), counting(new AtomicInteger(), ended));
        enqueue.invoke(images, List.of(new URI("file:/images/missing.png")), counting(new AtomicInteger(), ended));
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        // Once both callbacks have run, no request may still hold a callback in the map.
        assertTrue(images.callbacksByRequest.isEmpty());
    }

    /**
     * Checks that PNG bytes written to the disk cache decode back with their size, and that commit
     * keeps only the URIs it is given while leaving unrelated files in the same directory alone.
     */
    @Test
    public void diskCacheReadsBackWhatItWroteUntilCommitPrunesIt() throws Exception {
        Apptimize.setup(app, "app-key");
        ImageLoader cache = Apptimize.viewBindingManager.imageManager.bitmapStore;
        URI kept = new URI("file:/images/kept.png");
        URI dropped = new URI("file:/images/dropped.png");

        // The two images have different sizes (40x20 and 10x10), so the width and height read back
        // prove which entry was decoded.
        cache.writeToDisk(kept, png(40, 20));
        cache.writeToDisk(dropped, png(10, 10));
        Bitmap read = cache.readFromDisk(kept);
        assertEquals(40, read.getWidth());
        assertEquals(20, read.getHeight());

        // The cache directory's name is hidden (""): it is the app's own files directory, where the app keeps its files.
        File notes = new File(app.getFilesDir(), "notes:1.txt");
        // The file is created by the test itself and matches no written URI, so it must still
        // exist after commit.
        assertTrue(notes.createNewFile());
        // Only kept is passed, so the entry for dropped is removed; a URI that was never written
        // also reads back as null.
        cache.commit(Set.of(kept));
        assertNotNull(cache.readFromDisk(kept));
        assertNull(cache.readFromDisk(dropped));
        assertNull(cache.readFromDisk(new URI("file:/images/never-written.png")));
        assertTrue(notes.exists());
    }

    /**
     * Checks that fetchAsync ends without a drawable while offline, and that online it decodes the
     * image from the disk cache once a completion for the URI is signalled, including when that
     * signal comes before the fetch starts.
     */
    @Test
    public void downloadsEndWithoutAnImageOfflineAndWithTheCachedOneWhenAnotherProcessFetchedIt() throws Exception {
        // onBitmapLoaded logs the URI at INFO when a download ends, with or without an image.
        Apptimize.setup(app, "app-key");
        ImageManager images = Apptimize.viewBindingManager.imageManager;
        URI uri = new URI("file:/images/photo.png");

        // setOfflineMode takes effect asynchronously, so the gate flag is polled before fetching.
        Apptimize.setOfflineMode(true);
        await(() -> Apptimize.networkGate.isEnabled());
        images.bitmapStore.fetchAsync(uri, 0);
        // The INFO entry whose message equals the URI marks the end of the download, after which
        // no drawable may have been stored for the URI.
        await(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.type == Log.INFO && uri.toString().equals(item.msg)));
        assertFalse(images.drawablesByUri.containsKey(uri));

        // Online, this process is not the service process: it waits for the one that downloads and reads its cache.
        Apptimize.setOfflineMode(false);
        await(() -> !Apptimize.networkGate.isEnabled());
        // A 30-pixel-wide image is written first, so the width checked below proves the drawable
        // was decoded from the cache.
        images.bitmapStore.writeToDisk(uri, png(30, 15));
        images.bitmapStore.fetchAsync(uri, 0);
        // enqueueUri is private and takes the URI as a string; invoking it is how the test signals
        // that the URI has completed elsewhere.
        Method completed = ImageManager.class.getDeclaredMethod("enqueueUri", String.class);
        completed.setAccessible(true);
        // The signal is repeated on every poll because a single call could land before fetchAsync
        // begins waiting; the map is read while holding the images monitor.
        await(() -> {
            try {
                completed.invoke(images, uri.toString());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            synchronized (images) {
                return images.drawablesByUri.containsKey(uri);
            }
        });
        assertEquals(30, ((BitmapDrawable) images.drawablesByUri.get(uri)).getBitmap().getWidth());

        // The other process may finish a URI before this one starts to wait for it.
        URI early = new URI("file:/images/early.png");
        // Here the completion is signalled before fetchAsync is called, and the fetch must still
        // find it and store the drawable.
        images.bitmapStore.writeToDisk(early, png(20, 10));
        completed.invoke(images, early.toString());
        images.bitmapStore.fetchAsync(early, 0);
        await(() -> {
            synchronized (images) {
                return images.drawablesByUri.containsKey(early);
            }
        });
    }

    /**
     * Checks that editor data changes the matching view, that a callback built for a different
     * binding-state version leaves the view unchanged, and that ending the session puts back the
     * original text and visibility.
     */
    @Test
    public void editorDataShowsItsChangeOnlyAtTheStateVersionItWasReadAgainstAndUntilTheSessionCloses() throws Exception {
        Apptimize.setup(app, "app-key");
        ViewBindingManager views = Apptimize.viewBindingManager;
        EventReporter reporter = Apptimize.manager.getReporter();
        // setup() drives the activity to resumed, and idling the main looper runs posted work
        // before the view path is built.
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<PathElement> path = ViewsTest.pathOf(activity, activity.text);
        // One batch with two triggers on the same path: the text becomes "preview" and the
        // visibility becomes INVISIBLE.
        JSONArray batches = new JSONArray().put(new JSONObject().put("triggers", new JSONArray()
                .put(ViewsTest.change(path, "text", "preview")).put(ViewsTest.change(path, "visibility", View.INVISIBLE))));

        // The editor's list is read under the hidden key ""
        reporter.listener.onWysiwygData(new JSONObject().put("", batches));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("preview", activity.text.getText().toString());
        assertEquals(View.INVISIBLE, activity.text.getVisibility());
        assertTrue(views.sessionBuffer.isActive());

        JSONArray stale = new JSONArray().put(new JSONObject().put("triggers", new JSONArray().put(ViewsTest.change(path, "text", "stale"))));
        // The version is one past the current one, so running this callback must not apply
        // "stale", and the text stays "preview".
        new ImagesLoadedCallback(views, views.bindingState.getVersion() + 1, EventBatch.listFromJson(stale)).run();
        assertEquals("preview", activity.text.getText().toString());

        // An event whose action is "" (every action name is hidden) closes the session.
        reporter.handleEvent(new JSONObject(), reporter.context);
        // Restoration is checked only after the main looper is idled, expecting "text" and VISIBLE
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(views.sessionBuffer.isActive());
        assertEquals("text", activity.text.getText().toString());
        assertEquals(View.VISIBLE, activity.text.getVisibility());
    }

    /**
     * Checks that collectViewsJson, run through the dispatcher against the resumed activity,
     * returns one entry whose property list names visibility.
     */
    @Test
    public void collectViewsJsonDescribesTheResumedActivity() throws Exception {
        Apptimize.setup(app, "app-key");
        ViewBindingManager views = Apptimize.viewBindingManager;
        Robolectric.buildActivity(PreviewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AtomicReference<JSONArray> json = new AtomicReference<>();
        // The main looper is idled after this call so that any action posted to the main thread
        // has run before json is read.
        views.dispatcher.runWithActivity(new ActivityAction() {
            @Override
            public void onActivity(Activity activity) {
                json.set(views.collectViewsJson(activity));
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Every JSON key is hidden (""), so each entry keeps only the last value written: the root's property list.
        assertEquals(1, json.get().length());
        // Each property object stores its name under the empty key, so the loop looks for an entry
        // whose name equals "visibility".
        JSONArray properties = json.get().getJSONObject(0).getJSONArray("");
        boolean visibility = false;
        for (int i = 0; i < properties.length(); i++) {
            visibility |= "visibility".equals(properties.getJSONObject(i).get(""));
        }
        assertTrue(visibility);
    }

    /**
     * Checks that compressWithQuality turns a wide bitmap into a JPEG scaled down to 700 pixels
     * wide and reports the scale it used.
     */
    @Test
    public void imageCompressorMakesAJpegAtMost700PixelsWide() {
        // The bitmap is 1400 wide, twice 700, so the expected scale is 700/1400 = 0.5 and the
        // height becomes 1000 × 0.5 = 500.
        Bitmap screen = Bitmap.createBitmap(1400, 1000, Bitmap.Config.ARGB_8888);
        screen.eraseColor(0xff336699);

        CompressedImage image = new ImageCompressor().compressWithQuality(screen, true);
        byte[] jpeg = image.output.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);

        // 0xFF 0xD8 is the JPEG start-of-image marker, which shows the output really is JPEG.
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
        assertEquals(700, decoded.getWidth());
        assertEquals(500, decoded.getHeight());
        assertEquals(0.5, image.scale, 0);
    }

    /**
     * Checks that messages reported before the reporter is ready stay in its private jsonQueue and
     * later ones go to the message queue's outbox. It also checks that a failed delivery keeps the
     * outbox and stops the channel, and that close stops an active, enabled reporter.
     */
    @Test
    public void reporterKeepsEventsUntilReadyAndItsQueueStopsAfterAFailedDelivery() throws Exception {
        Apptimize.setup(app, "app-key");
        EventReporter reporter = Apptimize.manager.getReporter();
        // Both queues are private fields, so they are read by reflection; messages() then keeps
        // only the test's own entries.
        Field pending = EventReporter.class.getDeclaredField("jsonQueue");
        pending.setAccessible(true);
        Field outbox = MessageQueue.class.getDeclaredField("outbox");
        outbox.setAccessible(true);

        reporter.reportMessage("before ready");
        EventReporter.updateReady(reporter, true);
        reporter.reportMessage("after ready");
        assertEquals(List.of("before ready"), messages((JsonQueue<?>) pending.get(reporter)));
        assertEquals(List.of("after ready"), messages((JsonQueue<?>) outbox.get(reporter.queue)));

        // An unknown action restarts the channel; delivery to the empty endpoint fails, keeps the message and stops.
        synchronized (reporter.queue) {
            reporter.handleEvent(new JSONObject().put("", "other"), reporter.context);
            assertFalse(reporter.isStopped());
        }
        await(reporter::isStopped);
        assertEquals(List.of("after ready"), messages((JsonQueue<?>) outbox.get(reporter.queue)));

        // Closing an active, enabled reporter stops its channel
        synchronized (reporter.queue) {
            reporter.setDisabled(false);
            reporter.setInactive(false);
            assertFalse(reporter.isStopped());
            reporter.close();
            assertTrue(reporter.isStopped());
        }
    }

    /**
     * Reads each entry's value under the empty key and unwraps one more level when that value is
     * itself a JSON object. It keeps only values ending in " ready", so other entries the SDK has
     * queued are ignored.
     */
    private static List<Object> messages(JsonQueue<?> queue) {
        List<Object> messages = new java.util.ArrayList<>();
        for (Object item : queue.getAll()) {
            Object message = ((JSONObject) item).opt("");
            if (message instanceof JSONObject) {
                message = ((JSONObject) message).opt(""); // sendEvent wraps the event once sent
            }
            if (message != null && message.toString().endsWith(" ready")) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Builds a callback that counts each run and, when a latch is given, also counts the latch
     * down; pass null to count only.
     */
    private static CompletionCallback counting(AtomicInteger runs, CountDownLatch latch) {
        return new CompletionCallback() {
            @Override
            public void run() {
                runs.incrementAndGet();
                if (latch != null) {
                    latch.countDown();
                }
            }
        };
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG at quality 100, giving the cache tests
     * real image bytes whose size survives decoding.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns at once if the condition already holds; otherwise it checks every 5 ms and fails the
     * test by assertion once 5000 ms pass without the condition holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
