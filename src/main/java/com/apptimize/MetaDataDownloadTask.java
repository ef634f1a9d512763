package com.apptimize;

class MetaDataDownloadTask extends CompletionCallback {
    final ApptimizeExperimentManager manager;
    final ServerUpdate update;
    final String urlHash;
    final String etag;
    final boolean force;

    MetaDataDownloadTask(ApptimizeExperimentManager manager, ServerUpdate update, String urlHash, String etag, boolean force) {
        this.manager = manager;
        this.update = update;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        this.manager.storeUpdate(this.update, this.urlHash, this.etag, this.force);
    }
}
