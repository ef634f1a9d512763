package com.apptimize;

// Matches when the default value is true and the session's bucket lies in one of the parameter's ranges.
class BucketRangeFilter extends FilterBase<Parameter, Boolean> {
    private SessionState state;

    public BucketRangeFilter() {
        super(Parameter.class, true);
    }

    void setSessionState(SessionState state) {
        this.state = state;
    }

    @Override
    protected Boolean filter(Parameter input) {
        boolean paused = DebugFlags.enabled;
        boolean currentValue = getDefaultValue();
        for (final BucketRange range : input.getBucketConfig().getItems()) {
            if (currentValue && SessionState.getBucket(state) >= range.getStart() &&
                    SessionState.getBucket(state) < range.getEnd()) {
                return true;
            }
            if (paused) {
                return false;
            }
        }
        return false;
    }

}
