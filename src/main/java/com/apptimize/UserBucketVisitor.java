package com.apptimize;

/** Walks an update for one user: keeps the user's bucket of the allocation node being visited. */
class UserBucketVisitor extends FilterVisitor {
    private final String clientKey;
    private final String userKey;
    private Integer bucket;

    UserBucketVisitor(String clientKey, String userKey, CompositeVisitor visitor) {
        super(visitor);
        this.clientKey = clientKey;
        this.userKey = userKey;
    }

    @Override
    public boolean accepts(Experiment3 experiment) {
        // Recomputed on each experiment before it is passed on, so bucket always belongs to the
        // node being visited.
        bucket = experiment.computeBucket(clientKey, userKey);
        return super.accepts(experiment);
    }

    /**
     * Returns -1 when there is no visitor or no experiment has been visited yet.
     */
    static int getBucket(UserBucketVisitor visitor) {
        return visitor == null || visitor.bucket == null ? -1 : visitor.bucket;
    }
}
