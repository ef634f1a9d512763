/*
 * Assembles a HookContext whose EventLogger is shared with its SdkController, registers it with
 * PreferenceStore.initialize, and returns it.
 */
package com.apptimize;

final class ApptimizeContextProvider extends SafeSupplier<HookContext> {
    @Override
    public HookContext get() {
        final EventLogger eventLogger = new EventLogger();
        final HookContext hookContext =
          new HookContext(
            eventLogger,
            new RuntimeFactory(),

            new SdkController(eventLogger)
          );

        PreferenceStore.initialize(hookContext);

        return hookContext;
    }
}
