package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SdkController {
    private final static String TAG = SdkController.class.getSimpleName();

    // XOR-encoded strings, decoded once when the class is loaded.
    private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

    /**
     * Each character is XORed with a key picked by its position modulo five, and the result is
     * interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private StorageLock storageLock;

    private Context context;
    /**
     * Maps query strings to Invocations; registering a query again replaces its handler.
     */
    private Map<String, Invocation> handlers;
    private EventLogger reporter;
    private boolean started = false;
    private boolean closed = false;

    private EventSink sender;
    private MessengerChannel channel;

    /**
     * Every collaborator starts as a no-op or proxy so calls made before start do not hit null
     * fields.
     */
    public SdkController(EventLogger reporter) {
        this.reporter = reporter;
        this.storageLock = new NoOpStorageLock();
        this.handlers = new HashMap<>();
        this.sender = new ProxyEventSink(this);
        this.channel = new NoOpMessengerChannel();

    }

    public void addHandler(String query, Invocation handler) {
        handlers.put(query, handler);
    }

    public void start(Context context) {
        // Any non-Application context, such as an Activity, is rejected with
        // IllegalArgumentException.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException(STRINGS[1]);
        }

        this.context = context;
        storageLock = new FileStorageLock(new File(context.getFilesDir(), STRINGS[2]));
        // This must come before isServiceEnabled, which returns true without checking while
        // started is false; context must already be set for its process-name lookup.
        started = true;
        MessengerBroadcaster broadcaster = null;
        if (isServiceEnabled()) {
            broadcaster = new MessengerBroadcaster(this, context, reporter);
        }
        if (broadcaster != null) {
            // The channel stays the no-op one when this process does not host the service.
            channel = broadcaster;
        }

        sender = new MessageDispatcher(this, context, reporter);
        // A new MessageDispatcher replaces the earlier sender and is reset right away.
        sender.reset();
    }

    public Messenger getMessenger() {
        if(!started) {
            return null;
        }
        return channel.getMessenger();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * These static flags are shared by all controllers in the process, so the check runs at most
     * once per process.
     */
    private static boolean serviceEnabled = false;
	private static boolean serviceChecked = false;
    /**
     * Compares the process declared for ApptimizeService with the current process name. If the
     * lookup throws a RuntimeException, the answer stays false and is never retried, because
     * serviceChecked is still set.
     */
    public boolean isServiceEnabled() {
        // Before start there is no context to check, so the service is assumed to be enabled.
        if(!started) { return true; }
	    if(!serviceChecked) {
	        try {
	        serviceEnabled = AppEnvironment.getServiceProcessName(context, ApptimizeService.class.getName())
		        .equals(AppEnvironment.getCurrentProcessName(context));
	        } catch (RuntimeException e) {
	            Logger.logException(TAG, e.getMessage(), e);
	        }
	        serviceChecked = true;
		}
	    return serviceEnabled;
    }

    /**
     * Only logs and reports SERVICE_NOT_ENABLED; it does not throw, so callers keep going.
     */
    public void requireService() {
        if(!isServiceEnabled()) {
            Logger.error(TAG, STRINGS[0], new Exception());
            reporter.logError(DiagnosticEventType.SERVICE_NOT_ENABLED, new Exception());
        }
    }

    /**
     * The task runs only if lock succeeds, and unlock runs in finally. A lock IOException is
     * logged and reported as LOCK_FAILED. A ClassCastException is not caught here, unlike in
     * PreferenceStore.
     */
    public void runLocked(CompletionCallback task) {
        try {
            storageLock.lock();
            try {
                task.run();
            } finally {
                storageLock.unlock();
            }
        } catch (IOException e) {
            Logger.error(TAG, STRINGS[3], e);
            reporter.logError(DiagnosticEventType.LOCK_FAILED, e);
        }
    }

    public void recordEvent(String name, String detail, long time, Object[] args) {
        sender.logEvent(name, detail, time, args);
    }

    public void sendEvent(String name, String detail, long time, Object[] args) {
        // This forwards to the sink's logError, while recordEvent goes to logEvent.
        sender.logError(name, detail, time, args);
    }


    void dispatchMessage(Message msg) {
        channel.dispatchMessage(msg);
    }

    public void sendMessage(Message msg) {
        channel.sendMessage(msg);
    }

    public void recordValue(String key, long value) {
        // Values recorded before start are dropped and are not queued.
        if(started) {
            channel.recordValue(key, value);
        }
    }

    public void register(StateListener listener) {
        this.sender.attach(listener);
    }

    public void pause() {
        sender.stop();
    }

    public void resume() {
        sender.release();
    }

    public int getState() {
        return sender.getLevel();
    }

    Invocation getHandler(String query) {
        return handlers.get(query);
    }

    public static int logLevel = 0;
    public void stop() {
        // The closed flag limits flushing to the first call; started is left unchanged.
        if (!closed) {
            closed = true;
            sender.flush();
        }
    }
}
