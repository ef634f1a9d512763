/*
 * A callback that, when run, asks PersistentSettings to save all its values.
 */
package com.apptimize;

class SaveTask extends CompletionCallback {
    final PersistentSettings settings;

    SaveTask(PersistentSettings settings) {
        this.settings = settings;
    }

    @Override
    public void run() {
        settings.saveAll();
    }
}
