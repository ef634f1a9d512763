package com.apptimize;

/** Computes a value from each visited node of one type; it stays readable until the walk puts the saved one back. */
abstract class FilterBase<I, O> {
    private final Class<I> type;
    private final O defaultValue;
    /**
     * Starts at the default and is replaced by each matching node.
     */
    private O value;

    FilterBase(Class<I> type, O defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    protected abstract O filter(I input);

    public O getDefaultValue() {
        return defaultValue;
    }

    public O getValue() {
        return value;
    }

    Object save() {
        return value;
    }

    @SuppressWarnings("unchecked")
    void restore(Object saved) {
        value = (O) saved;
    }

    /**
     * Nodes of other types leave the previous value in place.
     */
    void apply(Object node) {
        if (type.isInstance(node)) {
            value = filter(type.cast(node));
        }
    }
}
