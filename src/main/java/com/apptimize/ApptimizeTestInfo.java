/*
 * Immutable record of one test's enrolment for the user: names, ids, variant, dates, counts and a
 * participation flag. Library code builds these, and getTestInfos returns them keyed by name.
 */
package com.apptimize;

import java.util.Date;

public class ApptimizeTestInfo {
    private final String testName;
    /**
     * Typed as a plain Object, unlike the long experiment and variant ids.
     */
    private final Object testId;
    private final String enrolledVariantName;
    private final long experimentId;
    private final Date testStartedDate;
    private final Date participationDate;
    private final boolean participated;
    private final long enrolledVariantId;
    private final int variantNumber;
    private final int enrollmentCount;

    /**
     * Package-private, so only library code creates these; the Date arguments are stored as given,
     * with no copy made.
     */
    ApptimizeTestInfo(String testName, Object testId, String enrolledVariantName, long experimentId, Date testStartedDate, Date participationDate, boolean participated, long enrolledVariantId, int variantNumber, int enrollmentCount) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.experimentId = experimentId;
        this.testStartedDate = testStartedDate;
        this.participationDate = participationDate;
        this.participated = participated;
        this.enrolledVariantId = enrolledVariantId;
        this.variantNumber = variantNumber;
        this.enrollmentCount = enrollmentCount;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    /**
     * Reads the participation flag only; participationDate is not consulted.
     */
    public boolean userHasParticipated() {
        return participated;
    }
}
