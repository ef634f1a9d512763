/*
 * Event that carries one EventBatch together with the audience and constraints handed to
 * BaseEvent. Its JSON body is whatever the batch writes, addEvents contributes the batch itself to
 * a caller's list, and getName returns a fixed name decoded once at class load.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class ParticipantEvent extends BaseEvent {
    private static final String name = decode("");

    private final EventBatch payload;

    // Reverses the XOR masking applied to the string literal.
    private static String decode(String value) {
        final char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int mask;
            // The mask cycles by index modulo 5, so index 5 reuses the mask of index 0, 99.
            switch (index % 5) {
                case 0: mask = 99; break;
                case 1: mask = 120; break;
                case 2: mask = 47; break;
                case 3: mask = 78; break;
                default: mask = 60; break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public ParticipantEvent(final EventBatch payload, final Audience audience, final Constraints constraints) {
        super(audience, constraints);

        this.payload = payload;
    }

    public EventBatch getPayload() {
        return payload;
    }

    @Override
    protected void writeJson(final JSONObject data) {
        payload.writeTo(data);
    }

    @Override
    public void addEvents(final List<EventBatch> events) {
        // Adds the same instance, not a copy, so later changes to the batch show in the list.
        events.add(payload);
    }

    @Override
    public String getName() {
        return name;
    }
}
