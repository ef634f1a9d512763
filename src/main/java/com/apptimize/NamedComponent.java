/*
 * Base for components with a name, a default flag, an audience and constraints; subclasses supply
 * the type and value, and toJson merges them all into one JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A named component a variant serves: a code-block method or a variable's value. */
public abstract class NamedComponent extends Component {
    private final String name;
    private final boolean isDefault;
    private final Audience audience;
    private final Constraints constraints;

    NamedComponent(String name, boolean isDefault, Audience audience, Constraints constraints) {
        this.name = name;
        this.isDefault = isDefault;
        this.audience = audience;
        this.constraints = constraints;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same name as getName.
     */
    public String getKey() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public abstract String getType();

    public abstract Object getValue();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Audience and constraints write first, so a name, type, default or value key they set is
        // overwritten below.
        audience.writeTo(json);
        constraints.writeTo(json);
        try {
            json.put("name", name);
            json.put("type", getType());
            json.put("default", isDefault);
            // putOpt skips a null value, so a component without a value has no "value" key.
            json.putOpt("value", getValue());
        } catch (JSONException e) {
            // A JSONException becomes an unchecked IllegalArgumentException, so callers need not
            // catch it.
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
