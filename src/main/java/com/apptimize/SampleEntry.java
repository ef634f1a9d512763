package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One variant of the editor's metadata as reported back: its id, its test and the user it is reported for.
 */
class SampleEntry extends JSONArray {
    final EventReporter reporter;

    SampleEntry(EventReporter reporter, Long sampleId, TrackedItem sample, RequestParams params) throws JSONException {
        this.reporter = reporter;
        // The order is id, test name, then the parameters' array. A null sampleId throws
        // NullPointerException.
        put(sampleId.longValue());
        put(sample.getTestName());
        put(params.toJson());
    }
}
