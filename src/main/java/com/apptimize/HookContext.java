/*
 * Bundles the event logger, runtime factory and controller given at construction, a settings store
 * set later, and a Clock created with the context. getSettings returns Settings.INITIAL while no
 * store is set, then asks the store for its current settings on each call.
 */
package com.apptimize;

public class HookContext {
    private final EventLogger eventLogger;
    private final RuntimeFactory runtimeFactory;
    private final SdkController controller;

    public HookContext(EventLogger eventLogger, RuntimeFactory runtimeFactory, SdkController controller) {
        this.eventLogger = eventLogger;
        this.runtimeFactory = runtimeFactory;
        this.controller = controller;
    }

    public EventLogger getEventLogger() {
        return eventLogger;
    }

    public RuntimeFactory getRuntimeFactory() {
        return runtimeFactory;
    }

    public SdkController getController() {
        return controller;
    }

    /**
     * This store is not final and stays null until setSettingsStore is called; setting null again
     * brings back Settings.INITIAL.
     */
    private SettingsStore settingsStore;

    public void setSettingsStore(SettingsStore settingsStore) {
        this.settingsStore = settingsStore;
    }

    public Settings getSettings() {
        return settingsStore != null ? settingsStore.getSettings() : Settings.INITIAL;
    }

    private final Clock clock = new Clock();

    public Clock getClock() {
        return clock;
    }
}
