/*
 * Holds the enable switch, reporting time unit and slow-call threshold for one stat key, and
 * builds the shared parent keys that the configuration lookups use. Keys are plain strings: a
 * metric name, "all.metrics", "org.all.metrics.<orgId>" or "user.all.metrics.<userId>". The static
 * factories wrap the parent keys in an enabled config that uses minutes. The no-argument
 * constructor and setters let the object be filled field by field, as XML binding needs.
 */
package com.syratec.core.stat;

import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MetricConfig {

    private String metric;
    private boolean enabled;
    private TimeUnit timeUnit;

    /**
     * Defaults to one second in nanoseconds, 1,000,000,000; neither constructor sets it, so only
     * the setter changes it.
     */
    private long slowMetricNanoTimeThreshold = TimeUnit.SECONDS.toNanos(1);

    private static final String ALL_METRIC_KEY = "all.metrics";
    private static final String USER_PARENT_METRIC_KEY_PREFIX = "user.all.metrics.";
    private static final String ORG_PARENT_METRIC_KEY_PREFIX = "org.all.metrics.";

    public MetricConfig() {
    }

    public MetricConfig(String metric, boolean enabled, TimeUnit timeUnit) {
        this.metric = metric;
        this.enabled = enabled;
        this.timeUnit = timeUnit;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public TimeUnit getTimeUnit() {
        // A missing unit is replaced with minutes and stored, so this getter changes the object;
        // toString reads the field directly and prints null only until this getter has run once.
        if(timeUnit == null) {
            timeUnit = TimeUnit.MINUTES;
        }
        return timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static final String userParentMetricKey(String userId) {
        // A null id gives a null key rather than "user.all.metrics.null"; for user "u1" the key is
        // "user.all.metrics.u1".
        return (userId != null ? USER_PARENT_METRIC_KEY_PREFIX + userId : null);
    }

    public static final String orgParentMetricKey(Long orgId) {
        // For org 42 the key is "org.all.metrics.42"; a null org gives a null key.
        return (orgId != null ? ORG_PARENT_METRIC_KEY_PREFIX + orgId : null);
    }

    public static final String allMetricKey() {
        return ALL_METRIC_KEY;
    }

    /**
     * Returns null for a null id; otherwise an enabled minute-unit config whose metric name is
     * already the user parent key, so it can be stored as is.
     */
    public static final MetricConfig getUserParentMetricEnabledConfig(String userId) {
        if(userId == null) {
            return null;
        } else {
            return new MetricConfig(userParentMetricKey(userId), true, TimeUnit.MINUTES);
        }
    }

    public static final MetricConfig getOrgParentMetricEnabledConfig(Long orgId) {
        if(orgId == null) {
            return null;
        } else {
            return new MetricConfig(orgParentMetricKey(orgId), true, TimeUnit.MINUTES);
        }
    }

    public static final MetricConfig allMetricEnabledConfig() {
        return new MetricConfig(allMetricKey(), true, TimeUnit.MINUTES);
    }

    @Override
    public String toString() {
        return (new StringBuilder())
                    .append("MetricConfig metric:").append(metric)
                    .append(" enabled:").append(enabled)
                    .append(" timeUnit:").append(timeUnit).toString();
    }

    public long getSlowMetricNanoTimeThreshold() {
        return slowMetricNanoTimeThreshold;
    }

    public void setSlowMetricNanoTimeThreshold(long slowMetricNanoTimeThreshold) {
        this.slowMetricNanoTimeThreshold = slowMetricNanoTimeThreshold;
    }
}
