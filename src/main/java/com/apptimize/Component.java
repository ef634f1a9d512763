/*
 * toJson and fromJson round-trip a component. fromJson reads the type, the name, the optional
 * default flag and value, and parses the audience and constraints; it then picks the concrete
 * class by comparing the type with known simple class names.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Base of the components a variant serves; also holds opaque flags and name-formatting helpers. */
public abstract class Component {
    public static boolean debug;
    public static boolean threadChecks;
    public static boolean flag;

    /** Joins the non-null parts into one string. */
    public static String build(Object... parts) {
        // Null parts are skipped and the others are appended with their toString, so build("a",
        // null, 1) gives "a1".
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /** The component in the form fromJson reads back. */
    public abstract JSONObject toJson() throws JSONException;

    /** Reads back a component from the JSON that toJson() writes. */
    public static Component fromJson(JSONObject json, HookContext context) throws JSONException {
        String type = json.getString("type");
        String name = json.getString("name");
        // optBoolean gives false when "default" is absent.
        boolean isDefault = json.optBoolean("default");
        Audience audience = Audience.parse(json, context);
        Constraints constraints = Constraints.parse(json, context);
        // The type is a simple class name such as "Integer"; a missing "value" key leaves the
        // component's value null.
        if (Integer.class.getSimpleName().equals(type)) {
            return new IntegerComponent(name, json.has("value") ? json.getInt("value") : null, isDefault, audience, constraints);
        }
        if (Double.class.getSimpleName().equals(type)) {
            return new DoubleComponent(name, json.has("value") ? json.getDouble("value") : null, isDefault, audience, constraints);
        }
        if (String.class.getSimpleName().equals(type)) {
            return new StringComponent(name, json.has("value") ? json.getString("value") : null, isDefault, audience, constraints);
        }
        if (TestDefinition.class.getSimpleName().equals(type)) {
            return new TestDefinition(name, json.has("value") ? json.getString("value") : null, isDefault, audience, constraints);
        }
        if (ParticipantEvent.class.getSimpleName().equals(type)) {
            // The whole object is wrapped in a one-element array so EventBatch.listFromJson can
            // parse it, and its single result is taken.
            return new ParticipantEvent(EventBatch.listFromJson(new JSONArray().put(json)).get(0), audience, constraints);
        }
        // An unknown type fails with a JSONException carrying that type.
        throw new JSONException(type);
    }

    public static String format(Object value) {
        // String.valueOf turns null into "null" instead of throwing.
        return String.valueOf(value);
    }
}
