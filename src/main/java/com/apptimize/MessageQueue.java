/*
 * While started, a daemon Timer runs MessageQueueTimerTask at once and then every 1000 ms.
 * Outgoing JSON sits in a JsonQueue bounded at 100, so the oldest messages are lost if more pile
 * up. deliver drains that queue, writes the whole batch in one request and passes each reply line
 * to the callback; start, stop, restart and isStopped all use the queue's lock to guard the timer
 * field.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON message channel to the editor. It keeps the messages to send; while started it delivers them to its
 * endpoint, one JSON object a line, and hands each line that comes back to its callback. Messages that cannot be
 * delivered are kept, and the channel stops until it is started again.
 */
class MessageQueue {
    static final String TAG = MessageQueue.class.getSimpleName();

    final String userId;
    private final ConfigSource configSource;
    private final QueueCallback callback;
    final HookContext context;
    /**
     * With 100 messages waiting, a 101st send drops the oldest.
     */
    private final JsonQueue<JSONObject> outbox = new JsonQueue<>(100);
    private Timer timer;

    MessageQueue(String userId, ConfigSource configSource, QueueCallback callback, HookContext context) {
        this.userId = userId;
        this.configSource = configSource;
        this.callback = callback;
        this.context = context;
    }

    synchronized void start() {
        // A running timer is kept, so repeated starts do not schedule a second task.
        if (timer != null) {
            return;
        }
        // A daemon timer does not keep the process alive on its own.
        timer = new Timer(TAG, true);
        timer.schedule(new MessageQueueTimerTask(this), 0, 1000);
    }

    synchronized void stop() {
        if (timer != null) {
            // A cancelled Timer cannot be reused, so it is dropped and start builds a new one.
            timer.cancel();
            timer = null;
        }
    }

    synchronized void restart() {
        stop();
        start();
    }

    /**
     * True both before the first start and after a failed delivery has stopped the channel.
     */
    synchronized boolean isStopped() {
        return timer == null;
    }

    String getEndpoint() {
        return configSource.getEndpoint();
    }

    void send(JSONObject message) {
        outbox.add(message);
    }

    /**
     * Same as send: the message only joins the outbox.
     */
    void enqueue(JSONObject message) {
        send(message);
    }


    void deliver() {
        // Draining first means messages queued while this request is in flight wait for the next
        // delivery.
        List<JSONObject> messages = outbox.drain();
        try {
            URLConnection connection = new URL(getEndpoint()).openConnection();
            connection.setDoOutput(true);
            Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            for (JSONObject message : messages) {
                writer.write(message.toString());
                writer.write('\n');
            }
            // Closing the writer ends the request body before the response is read.
            writer.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each reply line must be one complete JSON object; a malformed line throws
                // JSONException and ends reading, after the earlier lines were already handled.
                callback.onMessage(new JSONObject(line));
            }
            reader.close();
        } catch (IOException | JSONException e) {
            // The whole drained batch goes back even if part of it was sent or replies were
            // handled; it lands behind messages queued meanwhile and passes the capacity rule
            // again, so the oldest may drop.
            for (JSONObject message : messages) {
                outbox.add(message);
            }
            // Stops the timer, so nothing is retried until start or restart is called.
            stop();
            Logger.debug(TAG, e.getMessage(), e);
        }
    }
}
