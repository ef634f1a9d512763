/*
 * Rollout stages, each with a numeric code and a fraction; for example, TEST is code 1 with 0.01,
 * and UNINITIALIZED (-1) and NONE both have fraction 0.
 */
package com.apptimize;

public enum RolloutStage {
    UNINITIALIZED(-1, 0.0), NONE(0, 0.0), TEST(1, 0.01), ENABLED(2, 0.1), STAGED(3, 1.0);

    private final int value;
    private final double fraction;

    RolloutStage(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    public int getValue() {
        return value;
    }

    public double getFraction() {
        return fraction;
    }
}
