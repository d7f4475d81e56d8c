package com.syratec.core.app;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A clock implementation which can be manually ticked forward in time.
 *
 */
public class FakeClock extends Clock {
    /**
     * AtomicLong lets one thread advance while others read without locking.
     */
    private final AtomicLong currentTime = new AtomicLong();

    public FakeClock() {
        this(0);
    }

    public FakeClock(long currentTime) {
        this.currentTime.set(currentTime);
    }

    /**
     * Copies the given clock's reading once; it does not follow that clock afterwards.
     */
    public FakeClock(Clock clock) {
        this(clock.read());
    }

    /**
     * Advances the clock by a given number of milliseconds.
     *
     * @param delta the number of ticks in ms to advance the clock by
     * @return {@code long} current time ticks
     */
    public long advance(long delta) {
        // A negative delta moves the clock backwards.
        return currentTime.addAndGet(delta);
    }

    @Override
    public long read() {
        return currentTime.get();
    }

    @Override
    public String toString() {
        return "FakeClock [currentTime=" + currentTime + "]";
    }
}
