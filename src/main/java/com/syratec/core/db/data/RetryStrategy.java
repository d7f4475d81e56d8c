/*
 * Spacing rules read by RetryConfig.getWaitTimeBeforeRetry: a fixed wait, a random wait below the
 * maximum, or random plus maximum plus or minus the previous wait.
 */
package com.syratec.core.db.data;

public enum RetryStrategy {
    FIXED_INTERVAL("FIXED_INTERVAL"),
    REDUCING_INTERVAL("REDUCING_INTERVAL"),
    RANDOM_INTERVAL("RANDOM_INTERVAL"),
    INCREASING_INTERVAL("INCREASING_INTERVAL");

    private final String text;

    private RetryStrategy(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
