package com.apptimize;

public class StoreEventHandler implements Experiment2 {
    SettingsStore store;

    public static boolean enabled;

    public StoreEventHandler(SettingsStore store){
        this.store = store;
    }

    @Override
    public void preprocess(Operation experimentOp, CompletionCallback callback) {
        // Only handle server updates
        if (experimentOp instanceof ServerUpdate) {
            SettingsBuilder sb = SettingsBuilder.create();

            //collect the update into the builder
            ((ServerUpdate) experimentOp).accept(new CallbackAdapter(this, sb));

            //update the store
            store.updateSettings(sb.build());
        }
        callback.run();
    }

    @Override
    public void postprocess(Operation experiments, CompletionCallback callback) {
        callback.run();
    }
}
