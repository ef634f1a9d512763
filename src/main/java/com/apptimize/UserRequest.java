/*
 * Builds an event record holding one item id. Both setters write the same itemId key, so the last
 * call wins.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class UserRequest extends Request<UserRequest, EventRecord> {
    final Map<String, Object> fields = new HashMap<>();

    private UserRequest() {
        super(RequestState.EXEMPT);
    }

    static UserRequest create() {
        return new UserRequest();
    }

    UserRequest setItemId(long value) {
        fields.put("itemId", value);
        return this;
    }

    UserRequest setItem(EventItem item) {
        // Takes the id from the item, so a null item throws a NullPointerException.
        fields.put("itemId", item.getId());
        return this;
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this, fields);
    }
}
