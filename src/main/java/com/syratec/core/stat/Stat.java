package com.syratec.core.stat;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stat data structure which holds measurement statistic at certain time interval. Stat contains:
 * 1. Stat interval start time timestamp.
 * 2. Measurement count, i.e. number of invocations at that time interval .
 * 3. Total time taken at that time interval, sum of the all measurement times.
 * 4. Min time taken at that time intervalm min among all measurements.
 * 5. Max time taken at that time intervalm max among all measurements.
 *
 *
 */
public class Stat {
    protected long timestamp;
    protected AtomicLong count = new AtomicLong(0);
    protected AtomicLong totalTimeTaken = new AtomicLong(0);
    /**
     * -1 marks that no sample exists yet, so getMinDuration returns -1 for an empty stat.
     */
    protected AtomicLong minTimeTaken = new AtomicLong(-1);
    protected AtomicLong maxTimeTaken = new AtomicLong(0);

    public Stat() {
    }

    public Stat(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Records one sample in nanoseconds and raises count by exactly 1.
     */
    public void add(long nanoDuration) {
        count.incrementAndGet();
        totalTimeTaken.addAndGet(nanoDuration);
        updateMin(nanoDuration);
        updateMax(nanoDuration);
    }

    /**
     * Adds a whole batch: count rises by txCount, and the millisecond inputs become nanoseconds to
     * match add(long), so 5 ms gives 5,000,000 ns.
     */
    public void add(long txCount, long txTotalTimeTakenMS, long txMinTimeTakenMS, long txMaxTimeTakenMS) {
        count.getAndAdd(txCount);
        totalTimeTaken.getAndAdd(TimeUnit.NANOSECONDS.convert(txTotalTimeTakenMS, TimeUnit.MILLISECONDS));
        long min = TimeUnit.NANOSECONDS.convert(txMinTimeTakenMS, TimeUnit.MILLISECONDS);
        updateMin(min);
        long max = TimeUnit.NANOSECONDS.convert(txMaxTimeTakenMS, TimeUnit.MILLISECONDS);
        updateMax(max);
    }

    private void updateMin(long value) {
        minTimeTaken.accumulateAndGet(value, (current, v) -> current == -1 ? v : Math.min(current, v));
    }

    private void updateMax(long value) {
        maxTimeTaken.accumulateAndGet(value, Math::max);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCount() {
        return count.get();
    }

    public long getTotalDuration() {
        return totalTimeTaken.get();
    }

    public long getMinDuration() {
        return minTimeTaken.get();
    }

    public long getMaxDuration() {
        return maxTimeTaken.get();
    }

    @Override
    public String toString() {
        return new StringBuilder("Stat timestamp:").append(timestamp).append(" count:").append(count)
                .append(" total:").append(getTotalDuration())
                .append(" min:").append(getMinDuration())
                .append(" max:").append(getMaxDuration())
                .toString();
    }
}
