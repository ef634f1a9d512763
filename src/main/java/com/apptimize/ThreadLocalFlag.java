package com.apptimize;

/**
 * Thread-local boolean that starts out false on every thread.
 */
class ThreadLocalFlag extends ThreadLocal<Boolean> {
    final HookContext config;

    ThreadLocalFlag(HookContext config) {
        super();
        this.config = config;
    }

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
