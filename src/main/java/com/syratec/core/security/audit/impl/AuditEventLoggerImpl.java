/*
 * Forwards audit events to an EventLogger that is built from messaging cluster settings read from
 * the database and from FarmInfoService. init runs sync only when a farm id exists, and
 * onConfigurationChanged runs it again on cluster-related events. sync gathers two settings maps
 * and swaps in a new logger only when either map differs from the last one used. It closes the
 * replaced logger outside the lock. Audit calls read the current logger without locking and do
 * nothing while it is null, for example before any sync or after destroy.
 */
package com.syratec.core.security.audit.impl;

import com.syratec.audit.event.logger.EventLogger;
import com.syratec.audit.event.logger.EventLoggerFactory;
import com.syratec.audit.event.logger.Source;
import com.syratec.audit.event.logger.User;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.lifecycle.AppUtil;
import com.syratec.core.security.audit.IAuditEventLogger;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.farm.FarmInfoService;
import com.syratec.svc.base.mgmt.event.Event;
import com.syratec.svc.base.mgmt.event.IConfigurationListener;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

public class AuditEventLoggerImpl implements IAuditEventLogger, IConfigurationListener {
    private static final ILogger LOG = Log4jLogger.build(AuditEventLoggerImpl.class);

    /**
     * Both subsystem names can be overridden by JVM system properties; they choose which property
     * set loadClusterProperties returns for the second cluster.
     */
    private static final String COMMON = System.getProperty("common.audit.subsystem", "COMMON");
    private static final String VCC_CONFIG = System.getProperty("vcc.audit.subsystem", "VCC_CONFIG");

    public static final String SCHEMA_REGISTRY_URL ="schema.registry.url";

    private static final String BOOTSTRAP_SERVERS = "bootstrap.servers";

    private static final String DATA_CENTER_ID = "dataCenterId";
    private static final String CLUSTER_ID = "clusterId";
    private static final String ID = "id";

    @Resource(name = "sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;
    @Resource(name = "loadAuditMessagingClusterQuery")
    private Query loadAuditMessagingClusterQuery;
    @Resource(name = "loadFDSMessagingClusterQuery")
    private Query loadFDSMessagingClusterQuery;
    @Resource(name = "loadClusterMembersQuery")
    private Query loadClusterMembersQuery;
    @Resource(name = "loadClusterProperties")
    private Query loadClusterProperties;
    @Resource(name = "farmInfoService")
    private FarmInfoService farmInfoService;
    @Resource
    private EventLoggerFactory eventLoggerFactory;

    /**
     * Holds the live logger or null; audit calls read it without locking, so a null means their
     * events are dropped.
     */
    private final AtomicReference<EventLogger> loggerRef = new AtomicReference<>();
    /**
     * The maps the current logger was built from, compared in sync to skip needless rebuilds; read
     * and written only inside synchronized(this).
     */
    private Map <String, Object> currentConfig = null;
    private Map <String, Object> currentFdsConfig = null;

    @PostConstruct
    public void init() {
        Long farmId = farmInfoService.getFarmId();
        LOG.info("init, farmId: {}", farmId);

        // Without a farm id, sync is skipped and loggerRef stays null until a configuration event
        // runs sync.
        if (farmInfoService.hasFarmId()) {
            sync();
        }
    }

    @PreDestroy
    public void destroy() {
        LOG.info("destroy");
        // getAndSet(null) turns later audit calls into no-ops and hands the logger to exactly one
        // caller to close.
        final EventLogger logger = loggerRef.getAndSet(null);
        if (logger != null) {
            logger.close();
        }
    }

    private void sync() {
        LOG.info("sync");

        Long dataCenterId = farmInfoService.getDataCenterId();
        Long farmId = farmInfoService.getFarmId();

        final Map<String, Object> config = new HashMap<>();

        // The row callbacks are lambdas and cannot assign captured locals, so the id is passed out
        // through this holder; when several rows return, the last one wins.
        Ref<Long> clusterId = new Ref<>();
        sqlDataEntity.select(loadAuditMessagingClusterQuery, ImmutableMap.of("farmId", farmId),
                rs -> clusterId.value = rs.getLong(ID));
        if (clusterId.value != null) {
            // Joins member rows as host:port separated by commas, e.g. rows (a,9092) and (b,9092)
            // give a:9092,b:9092; a comma goes only before the second and later entries.
            final StringBuilder servers = new StringBuilder(256);
            sqlDataEntity.select(loadClusterMembersQuery, ImmutableMap.of(CLUSTER_ID, clusterId.value, DATA_CENTER_ID, dataCenterId),
                    rs -> {
                        if (servers.length() > 0) {
                            servers.append(',');
                        }
                        servers.append(rs.getString("host")).append(':').append(rs.getInt("port"));
                    });
            if (servers.length() > 0) {
                config.put(BOOTSTRAP_SERVERS, servers.toString());
            }

            // Each name/value row goes straight into config after the member list, so a property
            // named bootstrap.servers would replace the joined list.
            sqlDataEntity.select(loadClusterProperties, ImmutableMap.of(CLUSTER_ID, clusterId.value, DATA_CENTER_ID, dataCenterId),
                    rs -> config.put(rs.getString("name"), rs.getString("value")));
        }

        final Map<String, Object> fdsConfig = new HashMap<>();
        // Reset so that, if the second query returns no rows, the id from the first lookup is not
        // taken as its result.
        clusterId.value = null;


        sqlDataEntity.select(loadFDSMessagingClusterQuery, ImmutableMap.of(DATA_CENTER_ID, dataCenterId),
                rs -> clusterId.value = rs.getLong(ID));
        if (clusterId.value != null) {
            // Keeps members whose state equals enabled, ignoring case, and whose data center id
            // matches this one, joined the same host:port way.
            final String servers =farmInfoService.getClusterMembers(clusterId.value).stream()
                    .filter(cm-> "enabled".equalsIgnoreCase(cm.state) && cm.dcId.equals(farmInfoService.getDataCenterId()))
                    .map(cm -> cm.getHost()+":"+cm.getPort()).collect(Collectors.joining(","));

            // Collects the VCC_CONFIG properties plus bootstrap servers and schema registry URL,
            // stored whole under cluster.properties.
            Properties properties = new Properties();
            farmInfoService.loadClusterProperties(clusterId.value, VCC_CONFIG).entrySet()
                    .forEach(e-> properties.put(e.getKey(), e.getValue()));

            if (servers.length() > 0) {
                fdsConfig.put(BOOTSTRAP_SERVERS, servers);
                properties.put(BOOTSTRAP_SERVERS, servers);
            }

            Properties commonProps = new Properties();
            farmInfoService.loadClusterProperties(clusterId.value, COMMON).entrySet().
                    forEach(e-> commonProps.put(e.getKey(), e.getValue()));

            if (commonProps.get(SCHEMA_REGISTRY_URL) != null){
                properties.put(SCHEMA_REGISTRY_URL, commonProps.get(SCHEMA_REGISTRY_URL));
            }

            // Put even when null, so fdsConfig is non-empty whenever the second cluster exists,
            // even with no enabled members.
            fdsConfig.put(SCHEMA_REGISTRY_URL, commonProps.get(SCHEMA_REGISTRY_URL));
            fdsConfig.put("cluster.properties", properties);
        }

        final EventLogger old;

        // Comparing, swapping and recording the maps happen as one step, so concurrent syncs
        // cannot leave currentConfig out of step with the installed logger.
        synchronized (this) {
            if (config.isEmpty() && fdsConfig.isEmpty()) {
                LOG.info("Kafka for AuditEventsLogger is not configured or disabled. No audit events will be logged.");
                old = loggerRef.getAndSet(null);
                currentConfig = null;
                currentFdsConfig = null;
            } else {
                // Map equality compares contents, so a sync with unchanged settings keeps the
                // existing logger.
                if (!config.equals(currentConfig) || !fdsConfig.equals(currentFdsConfig)) {
                    LOG.info("Kafka configuration for AuditEventsLogger: {}, fds: {}", config, fdsConfig);
                    old = loggerRef.getAndSet(
                        eventLoggerFactory.createLogger(dataCenterId, AppUtil.getHostName(), config, fdsConfig));
                    currentConfig = config;
                    currentFdsConfig = fdsConfig;
                } else {
                    old = null;
                }
            }
        }

        // Closing after the lock is released keeps a slow close from holding up other syncs.
        if (old != null) {
            old.close();
        }
    }


    @Override
    public void onLoginAttempt(Long orgId, Source source,
                                          User superUser, boolean isSuccess, int failedLoginCount) {
        // Reading once means the null check and the call use the same logger even if sync swaps it
        // meanwhile.
        EventLogger logger = loggerRef.get();
        if (logger != null) {
            logger.onLoginAttempt(orgId, source, superUser, isSuccess, failedLoginCount);
        }
    }

    @Override
    public void onChangePassword(Long orgId, Source source, User user, boolean isSuccess) {
        EventLogger logger = loggerRef.get();
        if (logger != null) {
            logger.onChangePassword(orgId, source, user, isSuccess);
        }
    }

    @Override
    public void onAnonymousSessionCreation(Long orgId, String tokenId, String ip) {
        EventLogger logger = loggerRef.get();
        if (logger != null) {
            logger.onAnonymousSessionCreation(orgId, tokenId, ip);
        }
    }

    @Override
    public void onConfigurationChanged(Event event) {
        // Only these three resources trigger a full re-sync; any other resource is ignored.
        switch (event.getResource()) {
            case "cluster":
            case "clusterMember":
            case "clusterProperty":
                LOG.debug("onConfigurationChanged, event:{} ", event);
                sync();
                break;
        }
    }


    /**
     * Plain mutable box, used only inside a single sync call.
     */
    static class Ref<T> {
        T value;
    }
}
