/*
 * Query throttling settings: a per-second query cap, a default result limit and a
 * ThrottleStrategy. The no-argument constructor leaves both numbers at zero and the strategy null.
 * Values are only stored here; nothing in this class checks their range.
 */
package com.syratec.core.db.data;

public class ThrottleConfig {
    private int maxQueriesPerSecond;

    private long defaultResultLimit;

    private ThrottleStrategy throttleStrategy;

    public ThrottleConfig(){}

    public ThrottleConfig(int maxQueriesPerSecond, long defaultResultLimit, ThrottleStrategy throttleStrategy) {
        this.maxQueriesPerSecond = maxQueriesPerSecond;
        this.defaultResultLimit = defaultResultLimit;
        this.throttleStrategy = throttleStrategy;
    }

    public int getMaxQueriesPerSecond() {
        return maxQueriesPerSecond;
    }

    public void setMaxQueriesPerSecond(int maxQueriesPerSecond) {
        this.maxQueriesPerSecond = maxQueriesPerSecond;
    }

    public long getDefaultResultLimit() {
        return defaultResultLimit;
    }

    public void setDefaultResultLimit(long defaultResultLimit) {
        this.defaultResultLimit = defaultResultLimit;
    }

    /**
     * getStrategy and setStrategy read and write the throttleStrategy field.
     */
    public ThrottleStrategy getStrategy() {
        return throttleStrategy;
    }

    public void setStrategy(ThrottleStrategy strategy) {
        this.throttleStrategy = strategy;
    }
}
