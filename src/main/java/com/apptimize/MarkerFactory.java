package com.apptimize;

public class MarkerFactory {
    public static ComparableValue create(String kind, Class<?> type, Class<?> parentType) {
        return createIndexed(kind, type, parentType, null);
    }

    public static ComparableValue createIndexed(String kind, Class<?> type, Class<?> parentType, Integer index) {
        return new ComparableValue(kind, type, parentType, index);
    }
}
