/*
 * Loads bitmaps by URI on the supplied executor and hands each result, possibly null, to the
 * UriBitmapForwarder together with its request id. For remote schemes, fetch first tries a file
 * cache under the app's files directory and downloads only on a miss. A download writes the raw
 * bytes to that cache before decoding them. Both paths mark the URI complete in the RequestTracker
 * before forwarding, and commit later deletes the cached files this instance wrote for URIs
 * outside a kept set.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ImageLoader {

    private UriBitmapForwarder bitmapForwarder;
    private static final String TAG = ImageLoader.class.getSimpleName();
    Context context;

    private final NetworkGate connectivity;
    private final RequestTracker uriTracker;

    private ExecutorService executor;

    /**
     * Names of the cache files written by this instance; commit deletes only names found here, so
     * files this instance did not write stay untouched.
     */
    private final Set<String> fileNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Decoded once when the class loads and used by index as log prefixes, the cache directory
     * name and the URI schemes compared in isRemote.
     */
    private static final String[] STRINGS = decodeAll(new String[] { "", "", "", "", "", "", "", "", "" });

    public ImageLoader(UriBitmapForwarder bitmapForwarder, Context context, ExecutorService executor, NetworkGate connectivity, RequestTracker uriTracker) {
        this.bitmapForwarder = bitmapForwarder;
        this.context = context;
        this.executor = executor;
        this.connectivity = connectivity;
        this.uriTracker = uriTracker;

        // Directory creation is submitted before any fetch this instance can submit, and the
        // constructor does not wait for it.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ensureCacheDir();
            }
        });
    }

    // Strings are kept XOR-encoded; each character is decoded with a key picked by its position.
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ keyAt(pos));
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * The key cycles through five values by position, so positions 0, 5 and 10 share a key.
     */
    private static int keyAt(int pos) {
        switch (pos % 5) {
            case 0:
                return 11;
            case 1:
                return 60;
            case 2:
                return 14;
            case 3:
                return 70;
            default:
                return 122;
        }
    }

    /**
     * Returns immediately; the bitmap arrives later through the forwarder under the same
     * requestId.
     */
    public void fetchAsync(final URI uri, final int requestId) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                fetch(uri, requestId);
            }
        });
    }

    /**
     * Loads the given image from disk if it is cached there, otherwise downloads it, and hands it to the memory cache.
     */
    private void fetch(URI uri, int requestId) {
        Bitmap image = null;

        //First we check and see if the image is on disk
        boolean downloadImage = true;
        // Non-remote URIs skip the cache lookup and go straight to download.
        if (isRemote(uri)) {
            image = readFromDisk(uri);
            if (image != null) {
                downloadImage = false;
                uriTracker.markComplete(uri);
                bitmapForwarder.saveBitmap(uri, image, requestId);
            }
        }

        // A cache miss or unreadable cache file falls through to download; a failed download still
        // marks the URI complete and forwards null.
        if (downloadImage) {
            image = download(uri);
            uriTracker.markComplete(uri);
            bitmapForwarder.saveBitmap(uri, image, requestId);
        }
    }

    private Bitmap download(final URI uri) {
        // When offline, returns null without touching the tracker; fetch marks the URI complete
        // anyway.
        if(connectivity.isOffline()) {
            Logger.debug(TAG, STRINGS[1] + uri);
            return null;
        }

        // When the tracker disables the network for this URI, waits on the tracker and then
        // returns whatever the cache holds, or null if nothing was written.
        if(uriTracker.isNetworkDisabled(uri)) {
            uriTracker.awaitResponse(uri);
            return readFromDisk(uri);
        }

        // The MalformedURLException and SocketTimeoutException handlers must precede the
        // IOException handler because both extend IOException; each failure is logged at its own
        // level and returns null.
        try {
            final URLConnection connection = uri.toURL().openConnection();
            // Both timeouts are 15 seconds; exceeding either one raises SocketTimeoutException,
            // and the method returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();

            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            final byte[] bytes = CryptoUtils.readAll(inputStream);

            // Bytes are cached before decoding, so a response that BitmapFactory cannot decode is
            // still written to disk while the method returns null.
            writeToDisk(uri, bytes);

            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        } catch (MalformedURLException e) {
            Logger.infoTagged(TAG, STRINGS[3], e);
            return null;

        } catch (SocketTimeoutException e) {
            Logger.verbose(TAG, STRINGS[2] + uri);
            return null;

        } catch (IOException e) {
            Logger.warningTagged(TAG, STRINGS[4], e);
            return null;
        }
    }

    /**
     * Returns null when the file is absent or reading throws; BitmapFactory.decodeStream itself
     * returns null for data it cannot decode.
     */
    public Bitmap readFromDisk(final URI uri) {
        final File path = new File(getCacheDir(context), toFileName(uri));

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (path.exists()) {
                InputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(path));
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    return bitmap;
                } catch (final Exception e) {
                    Logger.infoTagged(TAG, STRINGS[8] + uri, e);
                    try {
                        if (in != null)
                            in.close();
                    } catch (Exception ee) {/* OK */}
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public void writeToDisk(URI uri, byte[] bytes) {
        // The name is recorded before writing, so commit can also remove a file whose write failed
        // partway.
        final File path = new File(getCacheDir(context), toFileName(uri));
        fileNames.add(path.getName());

        try {
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                // FileOutputStream truncates an existing file, so a repeated download replaces the
                // cached bytes; try-with-resources closes the channel.
                try (FileChannel chan = new FileOutputStream(path).getChannel()) {
                    chan.write(ByteBuffer.wrap(bytes));
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (Exception e) {
            Logger.infoTagged(TAG, STRINGS[5] + uri, e);
        }
    }

    public boolean isRemote(URI uri) {
        // String.valueOf turns a null scheme, as in a relative URI, into the text "null", so the
        // comparison cannot throw.
        String scheme = String.valueOf(uri.getScheme());
        return scheme.equals(STRINGS[7]) || scheme.equals(STRINGS[6]);
    }

    public static File getCacheDir(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Rebuilt from context.getFilesDir() on every call; no File is kept between calls.
            return new File(context.getFilesDir().getPath(), STRINGS[0]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }


    // Deletes the files this cache wrote for other URIs than those kept: the cache directory may be the app's own.
    public void commit(Set<URI> keep) {
        Set<String> names = new HashSet<>();
        for (URI uri : keep) {
            names.add(toFileName(uri));
        }
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Iterating a synchronizedSet requires holding its monitor, which also stops
            // writeToDisk from adding names during the loop.
            synchronized (fileNames) {
                for (String name : fileNames) {
                    if (!names.contains(name)) {
                        new File(getCacheDir(context), name).delete();
                    }
                }
                // Removes the names of deleted files; kept names remain, so a later commit can
                // still delete them.
                fileNames.retainAll(names);
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final void ensureCacheDir() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // mkdir creates only the last directory level and its result is ignored, so an
            // existing directory causes no error.
            getCacheDir(context).mkdir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final String toFileName(URI uri) {
        return uri.toString().replace('/', '_');
    }

    public void prefetch(final Set<URI> uris) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs all fetches one after another in a single task, each with request id 0, and
                // still forwards every result.
                for (URI uri : uris) {
                    fetch(uri, 0);
                }
            }
        });
    }
}
