/*
 * Joins a name and an optional category with a converter between JSON and typed values, and with
 * an accessor bound to one view class. Reads run the accessor and then converter.toJson. Writes
 * run converter.fromJson and then the accessor.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * A named property of a kind of view: reads and writes its value in JSON form.
 */
public class ViewProperty<J, T, V> {
    private final String name;
    private final PropertyCategory category;
    private final Converter<J, T> converter;
    private final ValueAccessor<T, V> accessor;

    ViewProperty(String name, PropertyCategory category, Converter<J, T> converter, ValueAccessor<T, V> accessor) {
        this.name = name;
        this.category = category;
        this.converter = converter;
        this.accessor = accessor;
    }

    public static <J, T, V> ViewProperty<J, T, V> create(String name, PropertyCategory category, Converter<J, T> converter, ValueAccessor<T, V> accessor) {
        return new ViewProperty<>(name, category, converter, accessor);
    }

    public String getName() {
        return name;
    }

    public PropertyCategory getCategory() {
        return category;
    }

    public ValueAccessor<T, V> getAccessor() {
        return accessor;
    }

    public boolean appliesTo(View view) {
        // Matches the view against the accessor's view class, so a property applies to that class
        // and its subclasses; null never applies.
        return view != null && accessor.getValueType().isInstance(view);
    }

    public J getValue(View view) throws JSONException {
        return converter.toJson(accessor.getValue(accessor.getValueType().cast(view)));
    }

    public void setValue(View view, Object value) {
        try {
            // Both casts throw ClassCastException for the wrong view or JSON type. Only a
            // JSONException from the converter is rethrown as an IllegalArgumentException.
            accessor.setValue(accessor.getValueType().cast(view), converter.fromJson(converter.getJsonClass().cast(value)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
