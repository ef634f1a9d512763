package com.apptimize;

/** The recorded history entries (a list of maps). */
public class HistorySource extends ValueSource {
    public HistorySource(String name) {
        super(name);
    }

    @Override
    public Object getValue(EvalContext context) {
        // Ignores the name and returns the context's whole history.
        return context.getHistory();
    }
}
