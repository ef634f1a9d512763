/*
 * Builds path elements from a kind and the types of an element and its parent; create is
 * createIndexed with a null index.
 */
package com.apptimize;

public class MarkerFactory {
    public static PathElement create(String kind, Class<?> type, Class<?> parentType) {
        return createIndexed(kind, type, parentType, null);
    }

    public static PathElement createIndexed(String kind, Class<?> type, Class<?> parentType, Integer index) {
        return new PathElement(kind, type, parentType, index);
    }
}
