/*
 * Feeds server updates into a SettingsStore. For a ServerUpdate, preprocess collects its contents
 * into a fresh builder through SettingsCollector and stores the built result. Other operations,
 * and every postprocess call, only signal completion.
 */
package com.apptimize;

public class StoreEventHandler implements UpdateHandler {
    SettingsStore store;

    public static boolean enabled;

    public StoreEventHandler(SettingsStore store){
        this.store = store;
    }

    @Override
    public void preprocess(Operation operation, CompletionCallback callback) {
        // Only handle server updates
        if (operation instanceof ServerUpdate) {
            SettingsBuilder builder = SettingsBuilder.create();

            //collect the update into the builder
            ((ServerUpdate) operation).accept(new SettingsCollector(this, builder));

            //update the store
            store.updateSettings(builder.build());
        }
        // The callback runs for every operation, after the store update when there is one.
        callback.run();
    }

    @Override
    public void postprocess(Operation operation, CompletionCallback callback) {
        callback.run();
    }
}
