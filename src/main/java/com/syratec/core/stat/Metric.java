package com.syratec.core.stat;

import com.syratec.svc.base.validations.constraints.NotBlank;

import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Metric object which holds info about metric statistic. A Metric contains the following:
 * 1. Metric name
 * 2. Metric interval start time timestamp.
 * 3. Measurement count, i.e. number of invocations at that time interval .
 * 4. Total time taken at that time interval, sum of the all measurement times.
 * 5. Min time taken at that time intervalm min among all measurements.
 * 6. Max time taken at that time intervalm max among all measurements.
 *
 *
 */
@XmlRootElement
public class Metric {
    /**
     * hasValidData repeats these null checks by hand but rejects only an empty name, not one made
     * only of whitespace.
     */
    @NotNull(message="Metric name can't be null")
    @NotBlank(message="Metric name can't be blank")
    protected String name;
    /**
     * Epoch minutes (minutes since 1970-01-01 UTC), as toNanoStartTime reads it.
     */
    @NotNull(message="Timestamp can't be null")
    protected Long timestamp;
    @NotNull(message="count can't be null")
    protected Long count;
    @NotNull(message="totalTimeTaken can't be null")
    protected Long totalTimeTaken;
    @NotNull(message="minTimeTaken can't be null")
    protected Long minTimeTaken;
    @NotNull(message="maxTimeTaken can't be null")
    protected Long maxTimeTaken;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getTotalTimeTaken() {
        return totalTimeTaken;
    }

    public void setTotalTimeTaken(Long totalTimeTaken) {
        this.totalTimeTaken = totalTimeTaken;
    }

    public Long getMinTimeTaken() {
        return minTimeTaken;
    }

    public void setMinTimeTaken(Long minTimeTaken) {
        this.minTimeTaken = minTimeTaken;
    }

    public Long getMaxTimeTaken() {
        return maxTimeTaken;
    }

    public void setMaxTimeTaken(Long maxTimeTaken) {
        this.maxTimeTaken = maxTimeTaken;
    }

    /**
     * The timestamp is treated as epoch minutes: 2 gives 120,000,000,000 ns since the epoch, the
     * clock of StatStore's buckets. A null timestamp throws on unboxing, and large values saturate
     * at Long.MAX_VALUE.
     */
    public long toNanoStartTime() {
        return TimeUnit.NANOSECONDS.convert(timestamp, TimeUnit.MINUTES);
    }

    /**
     * Returns true only when every field is set; callers can use it without running a validator.
     */
    public boolean hasValidData() {
        return (name != null && !name.isEmpty() && timestamp != null && count != null && totalTimeTaken != null
                && minTimeTaken != null && maxTimeTaken != null);
    }

    @Override
    public String toString() {
        return new StringBuilder("Metric name: ")
                .append(name).append(" timestamp: ").append(timestamp).append(" count: ").append(count)
                .append(" totalTimetaken: ").append(totalTimeTaken)
                .append(" minTimetaken: ").append(minTimeTaken).append(" maxTimetaken: ").append(maxTimeTaken)
                .toString();
    }
}
