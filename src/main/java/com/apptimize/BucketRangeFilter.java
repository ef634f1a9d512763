package com.apptimize;

// Matches when the default value is true and the session's bucket lies in one of the parameter's ranges.
class BucketRangeFilter extends FilterBase<Parameter, Boolean> {
    private UserBucketVisitor userBucket;

    public BucketRangeFilter() {
        super(Parameter.class, true);
    }

    void setUserBucket(UserBucketVisitor userBucket) {
        this.userBucket = userBucket;
    }

    @Override
    protected Boolean filter(Parameter input) {
        boolean debug = DebugFlags.enabled;
        boolean currentValue = getDefaultValue();
        for (final BucketRange range : input.getBucketConfig().getItems()) {
            if (currentValue && UserBucketVisitor.getBucket(userBucket) >= range.getStart() &&
                    UserBucketVisitor.getBucket(userBucket) < range.getEnd()) {
                return true;
            }
            if (debug) {
                return false;
            }
        }
        return false;
    }

}
