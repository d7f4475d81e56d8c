/*
 * Fixed throttling windows. Each has a priority that goes into counter keys, a TimeUnit that sets
 * the bucket size, and its length in seconds.
 */
package com.syratec.core.throttle;

import java.util.concurrent.TimeUnit;

public enum TimePeriod {
    /**
     * Priority falls as the window grows, from 4 for SECONDS down to 1 for DAYS.
     */
    SECONDS(4, TimeUnit.SECONDS, 1),
    MINUTES(3, TimeUnit.MINUTES, 60),
    HOURS(2, TimeUnit.HOURS, 60 * 60),
    DAYS(1, TimeUnit.DAYS, 24 * 60 * 60);

    private final int priority;
    private final TimeUnit timeUnit;
    private final int countSeconds;

    TimePeriod(int priority, TimeUnit timeUnit, int countSeconds) {
        this.priority = priority;
        this.timeUnit = timeUnit;
        this.countSeconds = countSeconds;
    }

    public int getPriority() {
        return priority;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public int getCountSeconds() {
        return countSeconds;
    }
}
