/*
 * Describes one step of a path through a view tree and compares and serializes such steps. Two
 * elements are equal when all four fields match, and serializePath turns a whole path into nested
 * JSON arrays.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;

/**
 * One element of a view path: the kind of element, its class, the class of its parent and its index.
 */
public class PathElement {
    private final String kind;
    private final Class<?> type;
    private final Class<?> parentType;
    private final Integer index;

    public PathElement(String kind, Class<?> type, Class<?> parentType, Integer index) {
        this.kind = kind;
        this.type = type;
        this.parentType = parentType;
        this.index = index;
    }

    public String getKind() {
        return kind;
    }

    public Class<?> getType() {
        return type;
    }

    public Class<?> getParentType() {
        return parentType;
    }

    public Integer getIndex() {
        return index;
    }

    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        json.put(kind);
        // The slots are [kind, class name, parent class name, index], and a null class gives a
        // null slot. For example, kind "child", TextView, LinearLayout and index 2 give
        // ["child","android.widget.TextView","android.widget.LinearLayout",2].
        json.put(type == null ? null : type.getName());
        json.put(parentType == null ? null : parentType.getName());
        json.put(index);
        return json;
    }

    public static JSONArray serializePath(List<PathElement> path) {
        JSONArray json = new JSONArray();
        // Each element becomes one inner array, in path order, and an empty path gives [].
        for (PathElement element : path) {
            json.put(element.toJson());
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PathElement)) return false;
        PathElement other = (PathElement) o;
        // Classes are compared by identity rather than by name; kind and index go through
        // DeviceInfo.areEqual.
        return DeviceInfo.areEqual(kind, other.kind) && type == other.type
                && parentType == other.parentType && DeviceInfo.areEqual(index, other.index);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal elements hash alike;
        // Objects.hash accepts nulls.
        return java.util.Objects.hash(kind, type, parentType, index);
    }
}
