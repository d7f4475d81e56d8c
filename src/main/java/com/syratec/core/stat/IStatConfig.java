package com.syratec.core.stat;

import java.util.concurrent.TimeUnit;

/**
 * Interface used to define metric configuration. Components Using this interface can check if metric is enabled and which time measurement unit should be used.
 *
 *
 */
public interface IStatConfig {
    boolean isStatEnabledForMetric(String metric);
    boolean isStatEnabledForUser(String metric, Long orgId, String userId);
    boolean isStatEnabledForOrg(String metric, Long orgId);
    boolean isStatEnabled(String metric, StatLevel level);
    TimeUnit getTimeunitForMetric(String metric);
    String getInstanceId();
    MetricConfig getMetricConfig(String metric);
    /**
     * Returns the config together with the level (Metric, Org or User) at which it applies for the
     * current session user.
     */
    MetricConfigLevel getHierarchyAwareMetricConfigLevel(String metric);
    boolean updateMetricConfig(MetricConfig config);
    StatLevel getConfiguredStatLevel(String metric);
}
