package com.apptimize;

class MetaDataDownloadTask extends CompletionCallback {
    final ApptimizeExperimentManager outer;
    final ServerUpdate metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    MetaDataDownloadTask(ApptimizeExperimentManager apptimizeExperiment, ServerUpdate newMetaTest, String urlHash, String etag, boolean force) {
        this.outer = apptimizeExperiment;
        this.metaData = newMetaTest;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        this.outer.trackExperimentEvent(this.metaData, this.urlHash, this.etag, this.force);
    }
}
