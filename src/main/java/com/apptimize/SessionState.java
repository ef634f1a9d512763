package com.apptimize;

/** Walks an update for one user: keeps the user's bucket of the allocation node being visited. */
class SessionState extends FilterVisitor {
    private final String clientKey;
    private final String userKey;
    private Integer bucket;

    SessionState(String clientKey, String userKey, CompositeVisitor visitor) {
        super(visitor);
        this.clientKey = clientKey;
        this.userKey = userKey;
    }

    @Override
    public boolean accepts(Experiment3 experiment) {
        bucket = experiment.computeBucket(clientKey, userKey);
        return super.accepts(experiment);
    }

    static int getBucket(SessionState state) {
        return state == null || state.bucket == null ? -1 : state.bucket;
    }
}
