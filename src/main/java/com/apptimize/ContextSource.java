package com.apptimize;

/** A property of the device or app; these compare as versions. */
public class ContextSource extends ValueSource {
    private final HookContext config;

    public ContextSource(String name, HookContext config) {
        super(name);
        this.config = config;
    }

    @Override
    public Object getValue(EvalContext context) {
        // Reads from the evaluation context's properties; the stored config is not used.
        return context.getProperties().get(name);
    }

    @Override
    public boolean isVersioned(EvalContext context) {
        // Always true, so these values compare as versions, not as plain strings.
        return true;
    }
}
