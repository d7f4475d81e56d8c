/*
 * Decides whether statistics are collected for a metric, and at which level, by reading
 * MetricConfig entries from an injected data store keyed by strings. The keys form a hierarchy:
 * the global "all.metrics" switch, the metric name, "metric.orgId" with the org parent key, and
 * "metric.orgId.userId" with the user parent key. Org and user keys are built from the principal
 * of the current session. The store must be injected through setMetricStatConfigStore before any
 * query, because every lookup goes through getMetricConfig.
 */
package com.syratec.core.stat;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.data.IDataStore;
import com.syratec.core.security.data.UserPrincipal;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class implementing metric configuration methods.
 *
 *
 */
public class StatConfig implements IStatConfig {
    private static final Logger log = LogManager.getLogger(StatConfig.class);

    private String instanceId;
    private IDataStore metricStatConfigStore;

    @Override
    public boolean isStatEnabled(String metric, StatLevel level) {
        if(metric == null || level == null) {
            return false;
        }

        // The Metric level is answered before the session is read, so it still works on threads
        // that have no session.
        if(level.equals(StatLevel.Metric)) {
            return isStatEnabledForMetric(metric);
        }

        Session session = SessionHolder.getSession();

        // Without a session user the org and user keys cannot be built, so org- and user-level
        // stats count as disabled.
        if (session == null || session.getUser() == null) {
            return false;
        }

        UserPrincipal user = session.getUser();

        switch (level) {
            case Org:
                return isStatEnabledForOrg(metric, user.getOrgId());
            case User:
                return isStatEnabledForUser(metric, user.getOrgId(), user.getId());
            case Metric:
                return isStatEnabledForMetric(metric);
        }

        return false;
    }

    @Override
    public StatLevel getConfiguredStatLevel(String metric) {
        if(metric == null) {
            return null;
        }

        MetricConfig metricConfig = getMetricConfig(metric);
        MetricConfig metricAllConfig =  getMetricConfig(MetricConfig.allMetricKey());
        // Returns null only when both the metric entry and the global entry are missing or
        // disabled; for example, an empty store gives null here, while isStatEnabledForMetric
        // would answer true.
        if((metricConfig == null || !metricConfig.isEnabled()) && (metricAllConfig == null || !metricAllConfig.isEnabled())) {
            return null;
        }

        Session session = SessionHolder.getSession();

        if (session == null || session.getUser() == null) {
            // Without a session user, only the metric level can apply.
            return StatLevel.Metric;
        }

        UserPrincipal user = session.getUser();
        String userId = user.getId();

        // get org level
        MetricConfig orgConfig = getMetricConfig(metric + "." + user.getOrgId());
        MetricConfig orgAllConfig = getMetricConfig(MetricConfig.orgParentMetricKey(user.getOrgId()));
        // For metric "db" in org 42, either an enabled "db.42" entry or an enabled
        // "org.all.metrics.42" entry lifts the level to Org or User.
        if((orgConfig != null && orgConfig.isEnabled()) || (orgAllConfig != null && orgAllConfig.isEnabled())) {
            // get user level
            MetricConfig userConfig = getMetricConfig(metric + "." + user.getOrgId() + "." + userId);
            // Any user-specific entry selects User, even one with enabled set to false, whereas
            // the user parent entry below must be enabled.
            if (userConfig != null) {
                return StatLevel.User;
            }
            // get all user metrics
            userConfig = getMetricConfig(MetricConfig.userParentMetricKey(userId));
            if (userConfig != null && userConfig.isEnabled()) {
                return StatLevel.User;
            }
            // return org config if found
            return StatLevel.Org;
        }

        // return metric config if found
        return StatLevel.Metric;
    }

    @Override
    public boolean isStatEnabledForMetric(String metric) {
        // The global entry can only veto, and a missing metric entry counts as enabled, so with an
        // empty store every metric is enabled.
        if(!isAllMetricEnabled()) {
            return false;
        }
        MetricConfig config = getMetricConfig(metric);
        return config != null ? config.isEnabled() : true;
    }

    private boolean isAllMetricEnabled() {
        MetricConfig config = getMetricConfig(MetricConfig.allMetricKey());
        // Only an existing entry that is disabled returns false; a missing "all.metrics" entry
        // counts as enabled.
        if(config != null && !config.isEnabled()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isStatEnabledForUser(String metric, Long orgId, String userId) {
        // The metric and org checks run first, so a user-level stat is never on while its org is
        // off.
        if(orgId == null || userId == null || !isStatEnabledForMetric(metric) || !isStatEnabledForOrg(metric, orgId)) {
            return false;
        }
        MetricConfig config = getMetricConfig(metric + "." + orgId + "." + userId);
        if(config != null) {
            return config.isEnabled();
        }
        config = getMetricConfig(MetricConfig.userParentMetricKey(userId));
        // With neither the user-specific entry nor the user parent entry, the answer is false, so
        // user-level stats must be switched on explicitly.
        return config != null ? config.isEnabled() : false;
    }

    @Override
    public boolean isStatEnabledForOrg(String metric, Long orgId) {
        if(orgId == null || !isStatEnabledForMetric(metric)) {
            return false;
        }

        // The metric-specific org entry, such as "db.42", overrides the org parent entry whichever
        // way it is set.
        MetricConfig config = getMetricConfig(metric + "." + orgId);
        if(config != null) {
            return config.isEnabled();
        }
        config = getMetricConfig(MetricConfig.orgParentMetricKey(orgId));
        // An org with neither entry stays enabled, so org-level stats are on by default once the
        // metric is.
        return config != null ? config.isEnabled() : true;
    }

    @Override
    public TimeUnit getTimeunitForMetric(String metric) {
        MetricConfig config = getMetricConfig(metric);
        // A metric with no entry reports in minutes, the same default that
        // MetricConfig.getTimeUnit applies.
        return config != null ? config.getTimeUnit() : TimeUnit.MINUTES;
    }

    @Override
    public String getInstanceId() {
        // The first check runs without the lock and the second inside it, so only one thread
        // resolves the id. The order of sources is the "instanceId" system property, then the
        // local host name, then the host address. After an exception the value stays as last
        // assigned, possibly null, and a later call tries again.
        if(instanceId == null || instanceId.isEmpty()) {
            synchronized (this) {
                if(instanceId == null || instanceId.isEmpty()) {
                    try {
                        instanceId = System.getProperty("instanceId");
                        if(instanceId == null || instanceId.isEmpty()) {
                            instanceId = InetAddress.getLocalHost().getHostName();
                            if(instanceId == null || instanceId.isEmpty()) {
                                instanceId = InetAddress.getLocalHost().getHostAddress();
                            }
                        }
                    } catch (Exception e) {
                        log.error("Unable to retreive ServerId." + e.getMessage(), e);
                    }
                }
            }
        }
        return instanceId;
    }

    @Override
    public MetricConfig getMetricConfig(String metric) {
        // The store must hold MetricConfig values under these keys, since any other value type
        // fails this cast.
        return (MetricConfig)metricStatConfigStore.get(metric);
    }

    @Override
    public MetricConfigLevel getHierarchyAwareMetricConfigLevel(String metric) {
        MetricConfig metricConfig = getMetricConfig(metric);
        MetricConfig metricAllConfig =  getMetricConfig(MetricConfig.allMetricKey());
        // Uses the same level rules as getConfiguredStatLevel, but also returns the config that
        // decided the level.
        if((metricConfig == null || !metricConfig.isEnabled()) && (metricAllConfig == null || !metricAllConfig.isEnabled())) {
            // fall back to the config of the metric name prefix before the first dot
            int index = 0;
            // For "db.query" with neither entry, the config stored under "db" is returned at the
            // Metric level; a name with no dot, or one that starts with a dot, gives null.
            if((index = metric.indexOf('.')) > 0) {
                String m = metric.substring(0, index);
                MetricConfig c = (MetricConfig)metricStatConfigStore.get(m);
                return c != null ? new MetricConfigLevel(c, StatLevel.Metric) : null;
            }
            return null;
        }

        Session session = SessionHolder.getSession();

        if (session == null || session.getUser() == null) {
            // Prefers the metric's own entry and falls back to the global entry.
            return new MetricConfigLevel((metricConfig != null ? metricConfig : metricAllConfig), StatLevel.Metric);
        }

        UserPrincipal user = session.getUser();
        String userId = user.getId();

        // get org level
        MetricConfig orgConfig = getMetricConfig(metric + "." + user.getOrgId());
        MetricConfig orgAllConfig = getMetricConfig(MetricConfig.orgParentMetricKey(user.getOrgId()));
        if((orgConfig != null && orgConfig.isEnabled()) || (orgAllConfig != null && orgAllConfig.isEnabled())) {
            // get user level
            MetricConfig userConfig = getMetricConfig(metric + "." + user.getOrgId() + "." + userId);
            if (userConfig != null) {
                // A user-specific entry selects the User level but is paired with the org config,
                // whereas an enabled user parent entry is itself returned.
                return new MetricConfigLevel((orgConfig != null ? orgConfig : orgAllConfig), StatLevel.User);
            }
            // get all user metrics
            userConfig = getMetricConfig(MetricConfig.userParentMetricKey(userId));
            if (userConfig != null && userConfig.isEnabled()) {
                return new MetricConfigLevel(userConfig, StatLevel.User);
            }
            // return org config if found
            return new MetricConfigLevel((orgConfig != null ? orgConfig : orgAllConfig), StatLevel.Org);
        }

        // return metric config if found
        return new MetricConfigLevel((metricConfig != null ? metricConfig : metricAllConfig), StatLevel.Metric);
    }

    @Override
    public boolean updateMetricConfig(MetricConfig config) {
        try {
            // The entry is stored under the config's own metric name, so a config built by the
            // MetricConfig factories lands under the parent key that the lookups build. Any
            // exception from the store is turned into false and is not logged.
            metricStatConfigStore.put(config.getMetric(), config);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    @Resource(name = "metricStatConfigStore")
    public void setMetricStatConfigStore(IDataStore metricStatConfigStore) {
        this.metricStatConfigStore = metricStatConfigStore;
    }
}
