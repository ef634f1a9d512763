/*
 * Base of events that serialize to one JSON object. toJson writes the audience and constraints
 * fields, then the name, then the runtime simple class name under "type", and finally lets the
 * subclass add its own fields.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent extends Component {
    protected final Audience audience;
    protected final Constraints constraints;

    protected BaseEvent(final Audience audience, final Constraints constraints) {
        this.audience = audience;
        this.constraints = constraints;
    }

    protected abstract void writeJson(JSONObject data) throws JSONException;

    public abstract String getName();

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        audience.writeTo(json);
        constraints.writeTo(json);
        json.put("name", getName());
        json.put("type", getClass().getSimpleName());
        // The subclass writes last, so any key it reuses overwrites the common fields.
        writeJson(json);
        return json;
    }

    /**
     * By default an event adds no batches.
     */
    public void addEvents(final List<EventBatch> events) {
    }
}
