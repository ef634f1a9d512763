/*
 * Holds one variant slot of an allocation tree and converts it to and from JSON. fromJson and
 * toJson use the same three keys, "ranges", "value" and "children", so a slot written by one can
 * be read back by the other.
 */
package com.apptimize;

import org.json.JSONException;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** A variant slot of an allocation node: its bucket ranges, its setting value and the nodes under it. */
public class Parameter implements Nestable {
    private final BucketRangeList bucketConfig;
    private final Object value;
    private final List<Nestable> children;

    public Parameter(BucketRangeList bucketConfig, Object value, List<Nestable> children) {
        this.bucketConfig = bucketConfig;
        this.value = value;
        // A null child list becomes an empty immutable list, so getVariants never returns null and
        // toJson always writes a children array.
        this.children = children != null ? children : Collections.<Nestable>emptyList();
    }

    /**
     * "ranges" is required, and getJSONArray throws JSONException when it is missing; "value" and
     * "children" are optional, and nested nodes are parsed with the same HookContext.
     */
    public static Parameter fromJson(JSONObject json, HookContext config) throws JSONException {
        return new Parameter(BucketRangeList.fromJson(json.getJSONArray("ranges")), json.opt("value"),
                ServerUpdate.nodesFromJson(json.optJSONArray("children"), config));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ranges", bucketConfig.toJson());
        // putOpt leaves the key out when value is null, and opt reads a missing key back as null.
        json.putOpt("value", value);
        json.put("children", ServerUpdate.nodesToJson(children));
        return json;
    }

    public BucketRangeList getBucketConfig() {
        return bucketConfig;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean accept(RuleAcceptor ruleAcceptor) {
        // Double dispatch: the acceptor's Parameter overload makes the decision.
        return ruleAcceptor.accepts(this);
    }

    @Override
    public List<Nestable> getVariants() {
        return children;
    }
}
