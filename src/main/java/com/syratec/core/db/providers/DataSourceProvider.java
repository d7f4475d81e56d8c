/*
 * Hands out JDBC connections for several entity types (main, customer, customer replica and SCC
 * customer databases), choosing among data source configs held in primary and secondary maps keyed
 * by entity type and then by name. The public getConnection turns a read preference into primary
 * and/or secondary attempts, each of which may retry with waits. Every attempt goes through
 * getEntityConfig, getDataSource and the private getConnection, which opens the connection and
 * sets its catalog, character set and isolation level. Failed data sources are marked and handed
 * to per-URL background tasks that try to connect every 30 seconds until they succeed. Customer
 * database and data source names are looked up on each call from the execution context, the
 * session's principal or the factory's org cache, and on shutdown the retry executors are stopped
 * before every data source is closed.
 */
package com.syratec.core.db.providers;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.db.DataSource;
import com.syratec.core.db.DataSourceFactory;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.data.EntityConfig;
import com.syratec.core.db.data.EntityConfigWithSchema;
import com.syratec.core.db.data.EntityStatus;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.ReadPreference;
import com.syratec.core.db.data.RetryConfig;
import com.syratec.core.db.data.WriteConcern;
import com.syratec.core.lifecycle.IShutdownListener;
import com.syratec.core.security.data.OrgCacheData;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.UserData;
import com.syratec.svc.base.util.Utils;

import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * The base data source provider. Manages the creation of data source connections for customer,
 * main, etc
 */
public class DataSourceProvider implements IDataSourceProvider, IShutdownListener {

    private static final Logger logger = LogManager.getLogger(DataSourceProvider.class);
    /**
     * Prefix for the catalog name in the info and debug log lines written while opening customer
     * connections.
     */
    private static final String CATALOG_NAME = "catalogName:";
    /**
     * Fixed delay, in minutes, between runs of the data source statistics task scheduled in init;
     * the first run comes 5 minutes after startup.
     */
    private static final int DEFAULT_DELAY = 20; // 20 minutes
    /**
     * Text searched for in a SQLSyntaxErrorException message, so setCatalog can tell a missing
     * customer catalog from other errors.
     */
    private static final String UNKNOWN_DATABASE = "Unknown database";
    /**
     * Main database catalog, filled on first use by getConnection from getMainDbCatalog and shared
     * by every instance because it is static. While it stays null it is looked up again on each
     * call, and the VCC_MAIN_DB branch sets it to the default catalog.
     */
    private static String MAIN_DB_CATALOG = null;
    private static final ReadPreference DEFAULT_READ_PREFERENCE = ReadPreference.PRIMARY_PREFERRED;
    private static final WriteConcern DEFAULT_WRITE_CONCERN = WriteConcern.ACKNOWLEDGED;
    /**
     * Isolation level set on every connection that the private getConnection returns, after the
     * catalog and the character set.
     */
    private static final int TRANSACTION_ISOLATION_LEVEL = Connection.TRANSACTION_REPEATABLE_READ;
    /**
     * Prefix added to a customer data source name on the last retry, so that the data source of
     * the prefixed name is asked instead; a name that already starts with it is used unchanged.
     */
    private static final String REP_DATASOURCE_PREFIX = "Rep";
    /**
     * Catalog used for the main database when no override property is configured or none can be
     * read.
     */
    private static final String FIVE9APP = "Five9App";

    /**
     * Property key for how long, in milliseconds, getDataSource skips a data source that recently
     * failed; without it 3 minutes (180000 ms) applies.
     */
    public static final String RETRY_FAILED_TIMEOUT_ATTR = "freedom.datasource_provider.retry_failed_timeout_ms";
    private static final long DEFAULT_RETRY_FAILED_TIMEOUT = TimeUnit.MINUTES.toMillis(3);

    /**
     * Property key for how long, in milliseconds, a customer catalog that recently failed on a
     * data source is skipped; without it 30 seconds (30000 ms) applies.
     */
    public static final String RETRY_FAILED_CUSOMER_DB_TIMEOUT_ATTR = "freedom.datasource_provider.retry_failed_customer_db_timeout_ms";
    private static final long DEFAULT_RETRY_FAILED_CUSOMER_DB_TIMEOUT = TimeUnit.SECONDS.toMillis(30);


    /**
     * Where getCustomerDataSourceName found the customer data source name; it is carried into log
     * messages through CustomerDSInfoHelper.toString.
     */
    static enum CustomerDSSource {
        FromContext,
        FromCache,
        FromSession,
        FromAttribute
    }

    /**
     * Result of getCustomerDataSourceName: the data source name, which may be null, together with
     * the place it came from, so that log lines can show both.
     */
    static class CustomerDSInfoHelper {
        private CustomerDSSource source;
        private String dsName;

        public CustomerDSSource getSource() {
            return source;
        }

        public void setSource(CustomerDSSource source) {
            this.source = source;
        }

        public String getDsName() {
            return dsName;
        }

        public void setDsName(String dsName) {
            this.dsName = dsName;
        }

        @Override
        public String toString() {
            return "CustomerDSInfoHelper{" +
                    "source=" + source +
                    ", dsName='" + dsName + '\'' +
                    '}';
        }
    }

    static class EntityConfigInfo{
        EntityConfig config;
        long time;

        EntityConfigInfo(EntityConfig config, long time) {
            this.config = config;
            this.time = time;
        }
    }

    // the primary entity configurations
    final Map<EntityType, Map<String, EntityConfig>> primary = new ConcurrentHashMap<>();

    // the secondary entity configurations
    final Map<EntityType, Map<String, EntityConfig>> secondary = new ConcurrentHashMap<>();

    // the preference for read access
    private ReadPreference readPreference = DEFAULT_READ_PREFERENCE;

    // the preference for write access
    private WriteConcern writeConcern = DEFAULT_WRITE_CONCERN;

    // the result row limit
    private int resultLimit = 100;

    // the retry configuration for entity connections
    private RetryConfig retryConfig = new RetryConfig();

    /**
     * URLs of data sources that have a reconnect task scheduled, checked and added to under this
     * set's own monitor. checkAndFixDS will not reactivate a data source whose URL is here. An
     * entry is removed when its task restores the data source or stops for it.
     */
    Set<String> pendingRetryUrls = new ConcurrentSkipListSet<>();

    /**
     * Executors of scheduled reconnect tasks, stopped on shutdown.
     */
    final Set<ScheduledExecutorService> retryExecutors = ConcurrentHashMap.newKeySet();

    /**
     * Customer database picked by findWorkingCustomerDB for primary connections when no customer
     * data source name is known, and kept while it stays active; the secondary field plays the
     * same role for secondary connections.
     */
    private EntityConfig primaryNoDomainCustomerDBConfig = null;
    private EntityConfig secondaryNoDomainCustomerDBConfig = null;

    /**
     * Filled by getFactory from the Spring context on first use, unless setFactory supplied it.
     */
    private DataSourceFactory factory = null;

    @Resource(name = "loadCustomerDBCharEncodingFlagQuery")
    private Query loadCustomerDBCharEncodingFlagQuery;

    @Resource (name = "setCharacterSet")
    private Query setCharacterSet;

    @Resource(name = "sccDataSourceManager")
    private SCCDataSourceManager sccDataSourceManager;

    @Resource(name = "asyncMonitor")
    private IAsyncMonitor asyncMonitor;

    /**
     * Used by findWorkingCustomerDB to pick one of the active customer databases.
     */
    Random generator = new Random();

    /**
     * Source of entity configs, properties and timeouts; set through setEntityUtil or filled
     * lazily by getEntityUtil. getDataSource, updateEntityConfig and loadEntityConfig read this
     * field directly rather than through getEntityUtil.
     */
    EntityUtil entityUtil;

    /**
     * Creates the single-thread executor for each reconnect task; because it is a field, another
     * function can be assigned in its place.
     */
    Function<String, ScheduledExecutorService> createScheduledExecutorService = DataSourceProvider::createScheduledExecutorService;

    /**
     * Add an EntityConfiguration to the provider
     *
     * @param primary indicates the entity config is for a primary connection
     * @param config the entity configuration
     *
     */
    protected void add(final boolean primary, final EntityConfig config) {
        // A null config is ignored. Within one type, a config with the same entity name replaces
        // the earlier one.
        if (config == null) return;
        final EntityType type = config.getEntityType();
        Map<String, EntityConfig> map = primary ? this.primary.get(type) : this.secondary.get(type);
        if (map == null) {
            // First config of this type on this side: a new map is started and stored back below.
            map = new ConcurrentHashMap<>();
        }
        map.put(config.getEntityName(), config);
        if (primary) {
            this.primary.put(type, map);
        } else {
            this.secondary.put(type, map);
        }
    }

    /**
     * Asks entityUtil for a fresh config for the data source name, passing the current config,
     * which may be null. A non-null result is stored in the map under that name and any different
     * config it replaces is logged. When no config is produced the method returns null and leaves
     * the map unchanged.
     */
    private EntityConfig updateEntityConfig(final String dataSourceName, final EntityConfig currentConfig, final Map<String, EntityConfig> entityConfigMap, final EntityType entityType) {
        final EntityConfig config = entityUtil.getEntityConfig(dataSourceName, currentConfig, entityType);
        if (config != null) {
            final EntityConfig oldConfig = entityConfigMap.put(dataSourceName, config);
            if (oldConfig != null && oldConfig != config) {
                logger.info("old config {}", oldConfig);
            }
        }
        return config;
    }

    /**
     * Null configs give null, which getConnection logs as a missing configuration.
     */
    private EntityConfigWithSchema buildEntityConfigWithSchema(final Collection<EntityConfig> configs, final String schemaName) {
        return configs != null ? new EntityConfigWithSchema(configs, schemaName) : null;
    }

    /**
     * Returns the EntityConfig for the requested connection and entity type
     *
     * @param connFromPrimary indicates the entity config is being requested for a primary connection
     * @param entityType the entity type that corresponds to the entity config
     *
     * @return the requested entity configuration
     */
    protected EntityConfigWithSchema getEntityConfig(final boolean connFromPrimary, final EntityType entityType, final ISQLDataEntity sqlDataEntity) {
        return getEntityConfig(connFromPrimary, entityType, sqlDataEntity,false);
    }

    /**
     * Returns the EntityConfig for the requested connection and entity type
     *
     * @param connFromPrimary indicates the entity config is being requested from a primary connection
     * @param entityType      the entity type that corresponds to the entity config
     * @param infoLogLevel    log level indicator; if set to true logs everything at INFO level
     * @return the requested entity configuration
     */
    protected EntityConfigWithSchema getEntityConfig(final boolean connFromPrimary, final EntityType entityType, final ISQLDataEntity sqlDataEntity, final boolean infoLogLevel) {
        // A null type yields null, so the caller gets no connection.
        if (entityType == null) {
            return null;
        }
        // Customer replica lookups share the customer database map; only the way a config is
        // chosen differs below.
        final EntityType lookupType = entityType.equals(EntityType.VCC_MAIN_CUST_REPLICA) ? EntityType.CUSTOMER_DB : entityType;
        Map<String, EntityConfig> map;
        // The lock is on this, so two threads cannot each create and store a separate empty map
        // for the same type.
        synchronized (this) {
            map = getOrCreateEntitiesMap(connFromPrimary, lookupType);
        }
        // Customer database: the single data source named for the current user or context, rebuilt
        // from entityUtil when it is missing or when the factory asks for an update. The result is
        // null if no name is known or no config results.
        if (entityType.equals(EntityType.CUSTOMER_DB)) {
            final CustomerDSInfoHelper result = getCustomerDataSourceName();
            final EntityConfigWithSchema dataSourceConfig = buildEntityConfigWithSchema(getDataSourceConfig(map, result.getDsName(), infoLogLevel, entityType), null);
            if (dataSourceConfig == null) {
                logger.info("can't find ds config for {}", result);
            }
            return dataSourceConfig;
        } else if (entityType.equals(EntityType.SCC_CUSTOMER_DB)) {
            // SCC: the tenant id comes from the execution context or the session user, and the
            // tenant data names the data source, schema and entity type to use.
            Long sccTenantId = getSccTenantId();
            if (sccTenantId == null) {
                return null;
            }
            logger.debug("getEntityConfig: sccTenantis is [{}]", sccTenantId);
            final SCCTenantData tenantData = sccDataSourceManager.getTenantData(sqlDataEntity, sccTenantId);
            if (tenantData == null) {
                logger.debug("getEntityConfig: tenantData is null");
                return null;
            } else if (tenantData.getEntityType() != EntityType.SCC_CUSTOMER_DB) {
                final EntityConfigWithSchema entityConfigWithSchema = getEntityConfig(connFromPrimary, tenantData.getEntityType(), sqlDataEntity, infoLogLevel);
                if (entityConfigWithSchema != null) {
                    entityConfigWithSchema.setSchemaName(tenantData.getSchemaName());
                }
                return entityConfigWithSchema;
            }
            // Tenant on an SCC data source: it is looked up by name, and the schema is attached
            // for getConnection to set as the catalog.
            return buildEntityConfigWithSchema(getDataSourceConfig(map, tenantData.getDatasourceName(), infoLogLevel, entityType), tenantData.getSchemaName());
        }else if (entityType.equals(EntityType.VCC_MAIN_CUST_REPLICA)) {
            // Customer replica with a known data source name: the cached config is used unless it
            // is missing or an update is due.
            final CustomerDSInfoHelper result = getCustomerDataSourceName();
            final String dataSourceName = result.getDsName();
            if (dataSourceName != null) {
                EntityConfig config = map.get(dataSourceName);
                List<EntityConfig> configs;
                if (config == null || isDatasourcesUpdateNeeded()) {
                    config = entityUtil.getEntityConfig(dataSourceName, config, entityType);
                    if (config != null) {
                        final EntityConfig oldConfig = map.put(dataSourceName, config);
                        if (oldConfig != null && oldConfig != config) {
                            logger.info("old config {}", oldConfig);
                        }
                        configs = new ArrayList<>();
                        configs.add(config);
                        return buildEntityConfigWithSchema(configs, null);
                    } else {
                        // No fresh config could be built, so a randomly chosen active customer
                        // database is used, and failing that every main database config on the
                        // same side.
                        config = findWorkingCustomerDB(map, connFromPrimary);
                        if (config == null) {
                            logger.info("Querying Main DB, as Customer session is not set for {}", result);
                            // The main database map is read directly here and is not created when
                            // absent.
                            map = connFromPrimary ? primary.get(EntityType.VCC_MAIN_DB) : secondary.get(EntityType.VCC_MAIN_DB);
                            return buildEntityConfigWithSchema(map.values(), null);
                        } else {
                            configs = new ArrayList<>();
                            configs.add(config);
                        }
                    }
                } else {
                    configs = new ArrayList<>();
                    configs.add(config);
                }
                return buildEntityConfigWithSchema(configs, null);
            } else {
                // No customer data source name is known: the same fallbacks as above apply,
                // without a rebuild.
                logger.info("Finding a random Customer db, as Customer session is not set");
                final EntityConfig config = findWorkingCustomerDB(map, connFromPrimary);
                if (config == null) {
                    logger.info("Querying Main DB, as Customer session is not set");
                    map = connFromPrimary ? primary.get(EntityType.VCC_MAIN_DB) : secondary.get(EntityType.VCC_MAIN_DB);
                    return buildEntityConfigWithSchema(map.values(), null);
                } else {
                    final List<EntityConfig> configs = new ArrayList<>();
                    configs.add(config);
                    return buildEntityConfigWithSchema(configs, null);
                }
            }
        } else {
            // Any other type: all configs of the type on this side, tried in map order by
            // getConnection. An empty map gives an empty collection, which ends in a null
            // connection and no exception.
            return buildEntityConfigWithSchema(map.values(), null);
        }
    }

    /**
     * Returns the map for the type on the requested side, creating and storing an empty one when
     * absent; callers hold the lock on this.
     */
    private Map<String, EntityConfig> getOrCreateEntitiesMap(boolean connFromPrimary, EntityType entityType) {
        Map<String, EntityConfig> map = connFromPrimary ? primary.get(entityType) : secondary.get(entityType);
        if (map == null) {
            map = new ConcurrentHashMap<>();
            (connFromPrimary ? primary : secondary).put(entityType, map);
        }
        return map;
    }

    private Collection<EntityConfig> getDataSourceConfig(
            final Map<String, EntityConfig> map,
            final String dataSourceName,
            final boolean infoLogLevel, EntityType entityType) {
        if (infoLogLevel) {
            logger.info("search config for {} in {}", dataSourceName, map);
        }
        // Without a data source name there is nothing to look up.
        if (dataSourceName == null) {
            return null;
        }
        EntityConfig config = map.get(dataSourceName);
        // A cached config is returned as is unless the factory reports that data sources need
        // updating. In that case, or when the config is missing, it is rebuilt through
        // updateEntityConfig. Example: a cached name with no update pending returns the cached
        // config without calling entityUtil.
        if (config != null && !isDatasourcesUpdateNeeded()) {
            return Arrays.asList(config);
        } else {
            config = updateEntityConfig(dataSourceName, config, map, entityType);
        }
        return config != null ? Arrays.asList(config) : null;
    }

    /**
     * Tenant id lookup: a value in the execution context wins, otherwise the session user's tenant
     * id is used, but only for a user flagged as SCC. A null session, a missing principal or a
     * non-SCC user gives null with an error log.
     */
    private Long getSccTenantId() {
        Long tenantId;
        // The context value must be a Long; any other type fails with a ClassCastException.
        if ((tenantId = (Long) ExecutionContext.get("scc-tenantId")) != null) {
            logger.debug("scc tenant is ...[{}]", tenantId);
            return tenantId;
        } else {
            final Session session = SessionHolder.getSession();
            if (session == null) {
                logger.error("Session not found when getting SCC_CUSTOMER_DB!");
                return null;
            }
            final UserPrincipal principal = session.getUser();
            if (principal != null && principal.isScc()) {
                final Long sccTenantId = principal.getSccTenantId();
                if (sccTenantId == null) {
                    logger.error("SCC tenant id is null");
                }
                return sccTenantId;
            }
        }
        logger.error("UserPrincipal not found when getting SCC_CUSTOMER_DB!");
        return null;
    }

    /**
     * Asked on every cache hit, so each lookup fetches the factory bean from the Spring context
     * instead of using the factory field.
     */
    private boolean isDatasourcesUpdateNeeded() {
        return ((DataSourceFactory) SpringApplicationContext.
                getBean("dataSourceFactory")).isDatasourcesUpdateNeed();
    }

    /**
     * Reads the sticky no-domain customer database for one side.
     */
    private EntityConfig getNoDomainCustomerDBConfig(boolean connForPrimary) {
        return connForPrimary ? primaryNoDomainCustomerDBConfig : secondaryNoDomainCustomerDBConfig;
    }

    /**
     * Replaces the sticky no-domain customer database for one side.
     */
    private void setNoDomainCustomerDBConfig(EntityConfig config, boolean connForPrimary) {
        if (connForPrimary) {
            primaryNoDomainCustomerDBConfig = config;
        } else {
            secondaryNoDomainCustomerDBConfig = config;
        }
    }

    /**
     * Synchronized so a side's sticky choice is read and replaced atomically. It reuses the side's
     * sticky config while it is active; otherwise it picks at random among active configs, leaving
     * out the one the other side holds, and makes that pick sticky. If none is active it returns
     * the other side's pick without storing it, and failing that the stale sticky config or null.
     * Example: this side held dbA, now inactive; the other side holds dbB; dbB and dbC are active,
     * so dbC is chosen and stored.
     */
    private synchronized EntityConfig findWorkingCustomerDB(
            Map<String, EntityConfig> customerDbConfigs,
            boolean connForPrimary) {
        EntityConfig config = getNoDomainCustomerDBConfig(connForPrimary);
        if (config != null && config.getEntityStatus().isActive()) {
            return config;
        }
        if (customerDbConfigs == null) {
            return null;
        }
        EntityConfig secondConfig = getNoDomainCustomerDBConfig(!connForPrimary);
        final String excludeConfig = secondConfig == null ? "" : secondConfig.getEntityName();
        final List<EntityConfig> activeConfigs = customerDbConfigs.values().stream()
                .filter(c -> c.getEntityStatus().isActive() && !Objects.equals(excludeConfig, c.getEntityName()))
                .collect(Collectors.toList());
        if (!activeConfigs.isEmpty()) {
            // nextInt is bounded by the filtered list size, so each active candidate is equally
            // likely.
            config = activeConfigs.get(generator.nextInt(activeConfigs.size()));
            setNoDomainCustomerDBConfig(config, connForPrimary);
        } else if (secondConfig != null) {
            config = secondConfig;
        }
        return config;
    }

    /**
     * Reactivates an inactive data source at once and clears its failed time when no reconnect
     * task is pending for its URL, then reports whether it is active. A null URL, or one with a
     * pending task, leaves the status as it was, so getDataSource keeps skipping the data source
     * until the task succeeds.
     */
    private boolean checkAndFixDS(EntityConfig config) {
        synchronized (pendingRetryUrls) {
            if (config.getDataSource().getUrl() != null && !pendingRetryUrls.contains(config.getDataSource().getUrl())) {
                logger.info("set db to active {}", config);
                config.getStatus().setActive(true);
                config.getDataSource().resetFailedTime();
            }
            return config.getStatus().isActive();
        }
    }

    /**
     * One thread per executor, with the catalog name in the thread names.
     */
    private static ScheduledExecutorService createScheduledExecutorService(String catalogName) {
        return Executors.newScheduledThreadPool(1, new CustomizableThreadFactory("dsp-retry-connection-" + catalogName + "-"));
    }

    /**
     * Schedules at most one background reconnect task per data source URL. The set of pending URLs
     * is read and changed only while holding pendingRetryUrls. A customer database is marked inactive
     * first, so getDataSource skips it until the task or checkAndFixDS turns it back on. A null
     * URL never gets a task.
     */
    private void retryConnection(final EntityConfig config, final String catalogName, final boolean customerDB) {
        // Marking inactive happens even when a task already exists, so every failure of a customer
        // database takes it out of rotation.
        synchronized (pendingRetryUrls) {
            if (customerDB) {
                logger.info("set db to inactive {}", config.getDataSource());
                config.getStatus().setActive(false);
            }
            if (config.getDataSource().getUrl() == null || pendingRetryUrls.contains(config.getDataSource().getUrl())) {
                return;
            }
            pendingRetryUrls.add(config.getDataSource().getUrl());
        }

        logger.info("schedule retry func for {} {} {}", config.getDataSource().getUrl(), catalogName, customerDB);

        // Each scheduled data source gets its own executor, tracked so that shutdown can stop
        // tasks that are still running.
        final ScheduledExecutorService scheduledThreadPool = createScheduledExecutorService.apply(catalogName);
        retryExecutors.add(scheduledThreadPool);

        // The first attempt comes after one second, then one every 30 seconds until the task shuts
        // its executor down.
        scheduledThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Reads as (customer database and active) or removed. A customer database that
                // became active elsewhere, for example through checkAndFixDS, or a config marked
                // removed ends the task and frees its URL. For other types being active does not
                // end the task; only a successful connection or removal does.
                if (customerDB && config.getStatus().isActive() || config.getStatus().isRemoved()) {
                    scheduledThreadPool.shutdown();
                    retryExecutors.remove(scheduledThreadPool);
                    pendingRetryUrls.remove(config.getDataSource().getUrl());
                    logger.info("db already active or removed {}", config.getDataSource().getUrl());
                    return;
                }

                Connection conn = null;
                DataSource ds = config.getDataSource();
                try {
                    // A null data source or a null connection leaves everything as it is until the
                    // next run.
                    conn = ds != null ? ds.getConnection() : null;

                    if (conn != null) {
                        // For customer databases the catalog is set as well, but its failures are
                        // only logged and do not keep the data source out of use.
                        if (customerDB && catalogName != null) {
                            setCatalogIgnoringAllErrors(conn, catalogName, ds);
                        }

                        // Status, failed time and the pending URL change together under the
                        // monitor that checkAndFixDS uses, so checkAndFixDS never sees the URL
                        // freed before the data source is active.
                        synchronized (pendingRetryUrls) {
                            config.getStatus().setActive(true);
                            config.getDataSource().resetFailedTime();
                            pendingRetryUrls.remove(config.getDataSource().getUrl());
                        }
                        logger.info("db restored. {} {} {}", config.getDataSource().getUrl(), catalogName, customerDB);
                        scheduledThreadPool.shutdown();
                        retryExecutors.remove(scheduledThreadPool);
                    }
                } catch (SQLException sqlex) {
                    // Any SQL failure marks the data source inactive, for non-customer types as
                    // well. getDataSource then depends on checkAndFixDS, which refuses while this
                    // URL is pending.
                    config.getStatus().setActive(false);
                    logger.catching(sqlex);
                    logger.error("could not connect to the database connection for:" + catalogName + "  :  " + ds
                            + " will retry after 30 seconds");
                } catch (final Exception e) {
                    logger.catching(e);
                } finally {
                    // The probe connection is closed; only whether it could be opened matters.
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (final Exception e) {
                            logger.catching(e);
                        }
                    }
                }
            }
        }, 1000, 30000, TimeUnit.MILLISECONDS);
    }

    /**
     * Resolves the main database catalog: EntityUtil from the execution context, else the Spring
     * bean, then its customer.maindb.schema property, else the default catalog constant. Returns
     * null when no EntityUtil is found or a RuntimeException occurs.
     */
    public static String getMainDbCatalog() {
        String mainDbCatalog = null;
        try {
            EntityUtil entityUtil = null;
            if (ExecutionContext.get("entityUtil") != null) {
                entityUtil = (EntityUtil) ExecutionContext.get("entityUtil");
            }

            if (entityUtil == null && SpringApplicationContext.containsBean("entityUtil")) {
                entityUtil = (EntityUtil) SpringApplicationContext.getBean("entityUtil");
            }
            if (entityUtil != null) {
                mainDbCatalog = entityUtil.getProperty("customer.maindb.schema");

                logger.info("Using Override customer.maindb.schema:{}", mainDbCatalog);

                if (mainDbCatalog == null) {
                    mainDbCatalog = FIVE9APP;
                    logger.info("Override not configured using Five9App as MainDB catalog");
                }
            }
        } catch (RuntimeException ex) {
            logger.warn("Error while getting MainDB catalog", ex);
        }
        return mainDbCatalog;
    }

    /**
     * Decides whether a config's data source may be used now; null makes getConnection skip to the
     * next config. Checks run in order: a status must exist; an inactive status must be restored
     * by checkAndFixDS; the data source must not have failed within its window; for customer
     * databases the current catalog must not have failed on it within its own window; and an SCC
     * request served by another entity type needs a default catalog.
     */
    private DataSource getDataSource(final EntityConfig config, final EntityType entityType, final boolean infoLogLevel) {
        final EntityStatus status = config.getStatus();
        if (status == null) {
            return null;
        }

        if (!status.isActive() && !checkAndFixDS(config)) {
            return null;
        }

        DataSource ds = config.getDataSource();
        if (infoLogLevel) {
            logger.info("Datasource: {}", ds);
        } else {
            logger.debug("Datasource: {}", ds);
        }

        // The window comes from RETRY_FAILED_TIMEOUT_ATTR, 3 minutes by default, and a data source
        // inside it yields null even when its status is active.
        if (ds.hasFailedWithin(entityUtil.getLong(RETRY_FAILED_TIMEOUT_ATTR, DEFAULT_RETRY_FAILED_TIMEOUT))) {
            logger.info("Datasource recently failed. skipping.");
            return null;
        }

        // Catalog failures are tracked per data source and catalog, and getConnection records a
        // missing catalog without marking the data source failed, so other customers on the same
        // data source are still served.
        if (entityType == EntityType.CUSTOMER_DB) {
            String customerCatalogName = getCustomerCatalogName();
            if (customerCatalogName != null &&
                    ds.hasFailedCustomerCatalogWithin(customerCatalogName,
                            entityUtil.getLong(RETRY_FAILED_CUSOMER_DB_TIMEOUT_ATTR, DEFAULT_RETRY_FAILED_CUSOMER_DB_TIMEOUT))) {
                logger.info("Datasource recently failed. skipping. {}", customerCatalogName);
                return null;
            }
        }

        // Applies only when the SCC tenant resolved to a data source of another type; such a data
        // source without a default catalog is refused with an error log.
        if (entityType.equals(EntityType.SCC_CUSTOMER_DB) && !entityType.equals(config.getEntityType())) {
            if (ds.getDefaultCatalog() == null) {
                logger.error("Default catalog must be set for connection {}", config.getEntityName());
                return null;
            }
        }
        return ds;
    }

    /**
     * Opens one connection for the type on one side. It tries each candidate config in order and
     * returns the first that opens and is prepared. SQL failures are remembered, and the last one
     * is thrown only if no fallback succeeds; isLastTry turns on the replica fallback for customer
     * databases.
     */
    private Connection getConnection(
            final boolean connFromPrimary,
            final EntityType entityType,
            final ISQLDataEntity sqlDataEntity, final boolean infoLogLevel,
            boolean isLastTry) throws SQLException {

        // The shared field is filled here once a lookup gives a non-null value.
        if (MAIN_DB_CATALOG == null) {
            MAIN_DB_CATALOG = getMainDbCatalog();
        }

        // A local copy, so the default assigned below for customer replicas does not change the
        // shared field.
        String custMainDBCatalog = MAIN_DB_CATALOG;
        final EntityConfigWithSchema configs = getEntityConfig(connFromPrimary, entityType, sqlDataEntity, infoLogLevel);
        if (configs == null) {
            logger.error("Could not get configuration for entity:" + entityType);
            return null;
        }

        SQLException ex = null;
        for (EntityConfig config : configs.getConfigs()) {
            DataSource ds = getDataSource(config, entityType, infoLogLevel);
            if (ds == null) {
                continue;
            }

            // Set by setCatalog when the catalog does not exist, so the catch below can tell that
            // case from a data source failure.
            AtomicBoolean wrongCustomerCatalog = new AtomicBoolean(false);
            String catalogName = null;
            Connection conn = null;
            try {
                conn = ds.getConnection();
                // A null connection moves on to the next config without recording an error.
                if (conn == null) {
                    continue;
                }
                // The catalog depends on the type: the current customer's catalog for customer
                // databases, the tenant schema for SCC, and the main catalog for main and
                // customer-replica connections, with the constant as default.
                if (entityType.equals(EntityType.CUSTOMER_DB)) {
                    // When no customer catalog is known the connection keeps the data source's own
                    // catalog.
                    catalogName = getCustomerCatalogName();
                    if (catalogName != null) {
                        if (infoLogLevel) {
                            logger.info(CATALOG_NAME + catalogName);
                        } else if (logger.isDebugEnabled()) {
                            logger.debug(CATALOG_NAME + catalogName);
                        }
                        setCatalog(conn, catalogName, wrongCustomerCatalog);
                    }
                } else if (entityType.equals(EntityType.SCC_CUSTOMER_DB)) {
                    setSCCConnectionCatalog(conn, configs.getSchemaName());
                } else if (entityType.equals(EntityType.VCC_MAIN_CUST_REPLICA)) {
                    if (custMainDBCatalog == null) {
                        custMainDBCatalog = FIVE9APP;
                    }
                    conn.setCatalog(custMainDBCatalog);
                } else if (entityType.equals(EntityType.VCC_MAIN_DB)) {
                    if (MAIN_DB_CATALOG == null) {
                        MAIN_DB_CATALOG = FIVE9APP;
                    }
                    conn.setCatalog(MAIN_DB_CATALOG);
                }

                // The character set is applied after the catalog, then the isolation level; a
                // SQLException from either also lands in the catch below.
                setCharEncoding(conn, entityType, sqlDataEntity);

                conn.setTransactionIsolation(TRANSACTION_ISOLATION_LEVEL);

                return conn;
            } catch (SQLException sqlex) {
                // The partly prepared connection is closed before deciding what to do next.
                if (conn != null) {
                    closeSilently(conn);
                }
                // Missing catalog: the data source itself works, so it only records the wrong
                // catalog and no reconnect is scheduled; the next config is tried.
                if (wrongCustomerCatalog.get() && catalogName != null) {
                    ds.addWrongCatalog(catalogName);
                    ex = sqlex;
                    continue;
                }
                // Timeouts, and errors caused by NoSuchElementException, do not mark the data
                // source failed; other SQL errors do, which makes getDataSource skip it for the
                // retry window.
                boolean connectionProblem = isConnectionProblem(sqlex);
                if (connectionProblem) {
                    ds.markAsFailed();
                }
                logger.info("Datasource failed: {} {} {}", ds, connectionProblem, sqlex.getMessage());
                ex = sqlex;
                boolean isCustomerDB = false;
                // Catalog passed to the reconnect task: the main catalog or its default, replaced
                // by the customer catalog for customer databases. Reconnect tasks for both
                // customer and replica types set it on their probe connection; for other types it
                // only appears in thread names and logs.
                if (custMainDBCatalog == null) {
                    custMainDBCatalog = FIVE9APP;
                }
                String catName = custMainDBCatalog;
                if (entityType.equals(EntityType.VCC_MAIN_CUST_REPLICA)) {
                    isCustomerDB = true;
                } else if (entityType.equals(EntityType.CUSTOMER_DB)) {
                    isCustomerDB = true;
                    catName = getCustomerCatalogName();
                    if (logger.isDebugEnabled()) {
                        logger.debug(CATALOG_NAME + catName);
                    }
                }

                // Both branches schedule a reconnect. Customer and replica types pass true, so the
                // config is first taken out of rotation.
                if (isCustomerDB) {
                    retryConnection(config, catName, isCustomerDB);
                } else {
                    retryConnection(config, catName, false);
                }
            }
        }
        // Last try for a customer database: a prefixed data source name is put into the execution
        // context, and the method recurses with isLastTry false so it cannot recurse again.
        // Example: a name X becomes RepX; a name that already starts with the prefix is retried
        // unchanged.
        if (isLastTry && (entityType.equals(EntityType.CUSTOMER_DB))) {
            try {
                final CustomerDSInfoHelper result = getCustomerDataSourceName();
                String dsName = result.getDsName();
                logger.info("last try for {}", result);
                String savedDSName = null;
                boolean clearContext = false;
                try {
                    if (dsName != null && !dsName.startsWith(REP_DATASOURCE_PREFIX)) {
                        // try to get connection to replica
                        dsName = REP_DATASOURCE_PREFIX + dsName;
                        savedDSName = (String) ExecutionContext.get("customerDB-dataSourceName");
                        ExecutionContext.put("customerDB-dataSourceName", dsName);
                        clearContext = true;
                    }
                    final Connection conn = getConnection(connFromPrimary, EntityType.CUSTOMER_DB, sqlDataEntity, infoLogLevel, false);
                    if (conn != null) {
                        return conn;
                    }
                } finally {
                    // The context is restored whatever happens: the earlier value is put back, or
                    // the key is cleared when it had no value before.
                    if (savedDSName != null) {
                        ExecutionContext.put("customerDB-dataSourceName", savedDSName);
                    } else if (clearContext) {
                        ExecutionContext.clearContext("customerDB-dataSourceName");
                    }
                }
            } catch (SQLException e) {
                ex = e;
            }
        }
        // A customer replica that could not be served falls back to a main database connection on
        // the same side, and that attempt's failure replaces the remembered exception.
        if (entityType.equals(EntityType.VCC_MAIN_CUST_REPLICA)) {
            try {
                final Connection conn = getConnection(connFromPrimary, EntityType.VCC_MAIN_DB, sqlDataEntity, infoLogLevel, true);
                if (conn != null) {
                    return conn;
                }
            } catch (SQLException e) {
                ex = e;
            }
        }

        // A remaining failure surfaces as the last SQLException; with no exception at all, null
        // means that no candidate was usable.
        if (ex != null) {
            throw ex;
        }
        return null;
    }

    /**
     * Sets the catalog; an unknown-database syntax error is flagged through the AtomicBoolean
     * before being rethrown, so the caller can treat it as a missing catalog.
     */
    private void setCatalog(final Connection conn, final String catalogName, final AtomicBoolean wrongCustomerCatalog) throws SQLException {
        try {
            conn.setCatalog(catalogName);
        } catch (final SQLSyntaxErrorException ssee) {
            logger.error("error during setCatalog {}", catalogName, ssee);
            if (ssee.getMessage().contains(UNKNOWN_DATABASE)) {
                wrongCustomerCatalog.set(true);
            }
            throw ssee;
        }
    }

    /**
     * Used by reconnect tasks, where catalog problems must not stop the data source from being
     * restored.
     */
    private void setCatalogIgnoringAllErrors(final Connection conn, final String catalogName, final DataSource ds) {
        try {
            conn.setCatalog(catalogName);
        } catch (Exception e) {
            logger.error("error during setting catalog {} for {}", catalogName, ds, e);
        }
    }

    /**
     * A blank schema keeps the connection's current catalog. On failure the connection is closed
     * before the exception propagates.
     */
    private void setSCCConnectionCatalog(Connection conn, String schema) throws SQLException {
        final boolean hasSchema = Utils.isNotBlank(schema);
        if (hasSchema) {
            try {
                conn.setCatalog(schema);
            } catch (SQLException e) {
                closeSilently(conn);
                throw e;
            }
        }
    }

    private void closeSilently(final Connection conn) {
        try {
            conn.close();
        } catch (final SQLException e) {
            logger.catching(e);
        }
    }

    /**
     * Returns false for timeouts, whether thrown directly or given as the cause, and for a
     * NoSuchElementException cause; anything else counts as a connection problem and marks the
     * data source failed.
     */
    private static boolean isConnectionProblem(final SQLException e) {
        return !((e.getCause() instanceof NoSuchElementException) ||
                (e.getCause() instanceof SQLTimeoutException) ||
                (e instanceof SQLTimeoutException));
    }

    /**
     * Returns the user's customer database name
     *
     * @return the customer database name
     */
    public static String getCustomerCatalogName(DataSourceFactory dataSourceFactory) {
        // Lookup order, first hit wins: a non-empty name in the execution context; null when there
        // is no session; the factory's org cache entry keyed by the user's org id as a string; the
        // principal's database name; finally the session attribute.
        String dbName;
        if ((dbName = (String) ExecutionContext.get("customerDB-databaseName")) != null
                && !dbName.isEmpty()) {
            return dbName;
        }
        final Session session = SessionHolder.getSession();
        if (session == null) {
            return null;
        }
        final UserPrincipal principal = session.getUser();
        OrgCacheData name;

        if (principal != null && dataSourceFactory != null) {
            final Long orgId = principal.getOrgId();
            if (orgId != null) {
                name = dataSourceFactory.getDsCaches().get(orgId + "");
                if (name != null) {
                    return name.getCustDBName();
                }
            }
        }
        if (principal != null && principal.getDatabaseName() != null) {
            return principal.getDatabaseName();
        }
        return (String) session.getAttribute("customerDB-databaseName");
    }

    private String getCustomerCatalogName() {
        return getCustomerCatalogName(getFactory());
    }

    /**
     * Same lookup order as getCustomerCatalogName, but for the data source name and with a source
     * tag: context, cache, principal, session attribute. No session gives a null name tagged
     * FromSession, which getEntityConfig treats as unknown.
     */
    protected CustomerDSInfoHelper getCustomerDataSourceName() {
        CustomerDSInfoHelper result = new CustomerDSInfoHelper();
        String dsName = (String) ExecutionContext.get("customerDB-dataSourceName");
        if (dsName != null && !dsName.isEmpty()) {
            result.setSource(CustomerDSSource.FromContext);
            result.setDsName(dsName);
            return result;
        }
        final Session session = SessionHolder.getSession();
        if (session == null) {
            result.setSource(CustomerDSSource.FromSession);
            result.setDsName(null);
            return result;
        }
        final UserPrincipal principal = session.getUser();
        OrgCacheData name;

        if (principal != null) {
            final Long orgId = principal.getOrgId();
            if (orgId != null) {
                name = getFactory().getDsCaches().get(orgId + "");
                if (name != null) {
                    result.setSource(CustomerDSSource.FromCache);
                    result.setDsName(name.getCustDSName());
                    return result;
                }
            }
        }

        if (principal != null && principal.getDataSourceName() != null) {
            result.setSource(CustomerDSSource.FromSession);
            result.setDsName(principal.getDataSourceName());
            return result;
        }
        result.setSource(CustomerDSSource.FromAttribute);
        result.setDsName((String) session.getAttribute("customerDB-dataSourceName"));
        return result;
    }

    /**
     * retrieves a database connection safely
     *
     * @param connFromPrimary indicates the connection is being requested from a primary connection
     * @param entityType the entity type that corresponds to the entity config
     * @param infoLogLevel log level indicator; if set to true logs everything at INFO level
     *
     * @return A database connection or null of one is not available
     */
    private Connection safeConnection(boolean connFromPrimary, final EntityType entityType, final ISQLDataEntity sqlDataEntity, final boolean infoLogLevel) 
    {
        // Retry applies only when a config exists and is enabled; otherwise exactly one attempt is
        // made. Example with retry on and maxRetry 2: attempts run with tryCount 0, 1 and 2, only
        // the third passes isLastTry true, and each wait comes from getWaitTimeBeforeRetry,
        // starting from 0.
        boolean retryEnabled = retryConfig != null && retryConfig.isRetryEnabled();
        int maxRetry = retryEnabled ? retryConfig.getMaxRetry() : 0;
        int waitTimeBeforeRetry = 0;
        int tryCount = 0;
        Connection conn = null;

        do {
            // A wait of zero means retries follow each other without sleeping.
            if(retryEnabled && waitTimeBeforeRetry > 0 && tryCount > 0) { // try count must be > 0 as we need to wait only if we are retrying
                if (conn == null) { // No connection yet, wait before retrying
                    try {
                        Thread.sleep(waitTimeBeforeRetry);
                    } catch (final Exception e) {
                        logger.warn("sleep interrupted." + e.getMessage(), e);
                    }
                }
            }
            try {
                conn = getConnection(connFromPrimary, entityType, sqlDataEntity, infoLogLevel, retryEnabled && tryCount == maxRetry);
                if (conn != null) { // Connection found. Return the connection.
                    return conn;
                }
            } catch (final SQLException ex) {
                logger.catching(ex);
                if (retryEnabled) { // Connection not found but there was an exception while getting the connection
                    // canRetry accepts every exception, so with retry on the loop continues after
                    // any SQL failure. With retry off the exception is logged and null comes back
                    // after the single attempt.
                    if (!canRetry(ex)) { // Cant retry for some reason.
                        /**
                         * If we had an exception first time and decide to retry.
                         * But in the 2nd time if we see that the exception can't be retried (data issue etc.) we just return null.
                         */
                        return null;
                    }
                }
            } finally {
                // Counting in finally means an attempt that throws still uses up a try.
                ++tryCount;
            }
            // Each wait is derived from the previous one by the retry config.
            waitTimeBeforeRetry = retryConfig.getWaitTimeBeforeRetry(waitTimeBeforeRetry);
        } while (conn == null && retryEnabled && tryCount <= maxRetry);
        return conn;
    }

    /**
     * retrieves a primary database connection safely
     *
     * @param entityType the entity type that corresponds to the entity config
     *
     * @return A primary database connection or null of one is not available
     */
    private Connection safePrimaryConnection(final EntityType entityType, final ISQLDataEntity sqlDataEntity, final boolean infoLogLevel) {
        // Wraps safeConnection for the primary side: any exception, not only SQL ones, becomes a
        // null connection, and the elapsed time is traced.
        final long startTime = System.currentTimeMillis();
        Connection conn = null;
        try {
            conn = safeConnection(true, entityType, sqlDataEntity, infoLogLevel);
        } catch (final Exception e) {
            logger.warn("safePrimaryConnection exception", e);
        } finally {
            if (logger.isTraceEnabled()) {
                logger.trace("TimeTaken safePrimaryConnection: " + (System.currentTimeMillis() - startTime) + " milliseconds" + " hasConnection? " + (conn != null));
            }
        }
        return conn;
    }

    /**
     * retrieves a secondary database connection safely
     *
     * @param entityType the entity type that corresponds to the entity config
     *
     * @return A secondary database connection or null of one is not available
     */
    private Connection safeSecondaryConnection(final EntityType entityType, final ISQLDataEntity sqlDataEntity, final boolean infoLogLevel) {
        // Same as safePrimaryConnection, for the secondary side.
        final long startTime = System.currentTimeMillis();
        Connection conn = null;
        try {
            conn = safeConnection(false, entityType, sqlDataEntity, infoLogLevel);
        } catch (final Exception e) {
            logger.warn("safeSecondaryConnection exception", e);
        } finally {
            if (logger.isTraceEnabled()) {
                logger.trace("TimeTaken safeSecondaryConnection: " + (System.currentTimeMillis() - startTime) + " milliseconds" + " hasConnection? " + (conn != null));
            }
        }
        return conn;
    }

    private boolean canRetry(final SQLException ex) {
        return true;
    }

    /**
     * Retrieves a connection to the specified entity type using the specified read preference.
     *
     * @param entityType the entity to retrieve the connection to
     * @param preference the read preference to use when retrieving the connection
     * @param sqlDataEntity the sql data entity
     *
     * @return the data connection
     */
    @Override
    public Connection getConnection(final EntityType entityType, final ReadPreference preference, final ISQLDataEntity sqlDataEntity)  {
        return getConnection(entityType, preference, sqlDataEntity, false);
    }

    /**
     * Retrieves a connection to the specified entity type using the specified read preference.
     *
     * @param entityType the entity to retrieve the connection to
     * @param preference the read preference to use when retrieving the connection
     * @param sqlDataEntity the sql data entity
     * @param infoLogLevel log level indicator; if set to true logs everything at INFO level
     *
     * @return the data connection
     */
    @Override
    public Connection getConnection(final EntityType entityType, final ReadPreference preference, final ISQLDataEntity sqlDataEntity, final boolean infoLogLevel)  {
        Connection conn = null;
        // Preference order: the argument, then the provider's setting, then PRIMARY_PREFERRED. The
        // preferred variants try the other side only when the first side gives null, which already
        // includes every retry on the first side.
        final ReadPreference priority = preference != null ? preference : readPreference != null ? readPreference : DEFAULT_READ_PREFERENCE;
        switch (priority) {
            case PRIMARY:
                return safePrimaryConnection(entityType, sqlDataEntity, infoLogLevel);
            case PRIMARY_PREFERRED:
                conn = safePrimaryConnection(entityType, sqlDataEntity, infoLogLevel);
                if (conn == null) {
                    conn = safeSecondaryConnection(entityType, sqlDataEntity, infoLogLevel);
                }
                return conn;
            case SECONDARY:
                return safeSecondaryConnection(entityType, sqlDataEntity, infoLogLevel);
            case SECONDARY_PREFERRED:
                conn = safeSecondaryConnection(entityType, sqlDataEntity, infoLogLevel);
                if (conn == null) {
                    conn = safePrimaryConnection(entityType, sqlDataEntity, infoLogLevel);
                }
                return conn;
            // A preference value not handled above gives null.
            default:
        }
        return null;
    }

    /**
     * Shuts down the data source provider and all of its data sources
     */
    private final void shutdown() {
        // Reconnect executors are stopped first so no task reopens connections while data sources
        // close; shutdownNow also interrupts a running task.
        try {
            for (final ScheduledExecutorService executor : retryExecutors) {
                executor.shutdownNow();
            }
            retryExecutors.clear();

            if ((this.primary != null) && !this.primary.isEmpty()) {
                for (final Map<String, EntityConfig> configs : this.primary.values())
                    shutdownEntities(configs.values());
            }
            if ((this.secondary != null) && !this.secondary.isEmpty()) {
                for (final Map<String, EntityConfig> configs : this.secondary.values()) {
                    shutdownEntities(configs.values());
                }
            }

        } catch (final Throwable t) {
            // Any throwable, errors included, is logged and not rethrown.
            logger.catching(t);
        }
    }

    /**
     * Shuts down the supplied entities
     */
    private final void shutdownEntities(final Collection<EntityConfig> configs) {
        if ((configs == null) || configs.isEmpty()) {
            return;
        }
        for (final EntityConfig config : configs) {
            closeEntityConfig(config);
        }
    }

    /**
     * Closes the data source of the supplied entity config
     */
    private void closeEntityConfig(final EntityConfig config) {
        if (config == null) {
            return;
        }
        // A SQLException on close is swallowed, and the entity is then not logged as closed.
        try {
            config.getDataSource().close();
            logger.info("closeEntityConfig entity: {}", config.getEntityName());
        } catch (SQLException e) {
            // ignore at this time
        }
    }

    /**
     * Returns the {@link ReadPreference read preference} being used for data access
     *
     * @return the read preference being used for data access
     */
    public ReadPreference getReadPreference() {
        return readPreference;
    }

    /**
     * Sets the {@link ReadPreference read preference} being used for data access
     *
     * @param readPreference the read preference being used for data access
     */
    public void setReadPreference(final ReadPreference readPreference) {
        this.readPreference = readPreference;
    }

    /**
     * Returns the {@link WriteConcern write concern} being used for data access
     *
     * @return the write concern being used for data access
     */
    public WriteConcern getWriteConcern() {
        return writeConcern;
    }

    /**
     * Sets the {@link WriteConcern write concern} being used for data access
     *
     * @param writeConcern the write concern being used for data access
     */
    public void setWriteConcern(final WriteConcern writeConcern) {
        this.writeConcern = writeConcern;
    }

    /**
     * Returns the row limit for the number of rows to return from a query
     *
     * @return the row limit for query results
     */
    public int getResultLimit() {
        return resultLimit;
    }

    /**
     * Sets the row limit for the number of rows to return from a query
     *
     * @param resultLimit the row limit for query results
     */
    public void setResultLimit(final int resultLimit) {
        this.resultLimit = resultLimit;
    }

    /**
     * Returns the retry configuration for the data source provider
     *
     * @return the retry configuration
     */
    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    /**
     * Sets the retry configuration for the data source provider
     *
     * @param retryConfig the retry configuration
     */
    public void setRetryConfig(final RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    public void setEntityUtil(EntityUtil entityUtil) {
        this.entityUtil = entityUtil;
    }

    public void setSccDataSourceManager(SCCDataSourceManager sccDataSourceManager) {
        this.sccDataSourceManager = sccDataSourceManager;
    }

    /**
     * Runs after injection, so the configs are loaded before connections are requested. Statistics
     * printing starts 5 minutes later and repeats 20 minutes after each run ends.
     */
    @PostConstruct
    protected void init() {
        loadEntityConfig();
        final ScheduledExecutorService scheduledExecutorService = asyncMonitor.createScheduledExecutorService(1, "db-stats");
        scheduledExecutorService.scheduleWithFixedDelay(this::printAllDataSourceStats, 5, DEFAULT_DELAY, TimeUnit.MINUTES);
    }

    /**
     * Merges the configs from entityUtil into the maps through setEntities; entries with the same
     * entity name are replaced.
     */
    protected void loadEntityConfig() {
        setEntities(entityUtil.getEntityConfigs());
    }

    /**
     * True only when the map holds, under this config's type and data source name, a config with
     * the very same DataSource instance. Entries are looked up by data source name here, while add
     * stores them by entity name. A config with no data source name is logged and counts as
     * absent.
     */
    private boolean checkEntityConfig(final Map<EntityType, Map<String, EntityConfig>> map, final EntityConfig config) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        final Map<String, EntityConfig> configMap = map.get(config.getEntityType());
        if (configMap != null) {
            if (config.getDataSourceName() != null) {
                final EntityConfig entityConfig = configMap.get(config.getDataSourceName());
                if (entityConfig != null) {
                    if (entityConfig.getDataSource() == config.getDataSource()) {
                        return true;
                    }
                }
            } else {
                logger.warn("config without ds name {}", config);
            }

        }
        return false;
    }

    /**
     * Logs each data source's statistics for both sides; a failure is logged and kept inside,
     * because an exception escaping a scheduleWithFixedDelay task would cancel its later runs.
     */
    private void printAllDataSourceStats() {
        try {
            if ((this.primary != null) && !this.primary.isEmpty()) {
                for (final Map<String, EntityConfig> configs : this.primary.values())
                    printDataSourceStats(configs.values());
            }
            if ((this.secondary != null) && !this.secondary.isEmpty()) {
                for (final Map<String, EntityConfig> configs : this.secondary.values()) {
                    printDataSourceStats(configs.values());
                }
            }
        } catch (final Throwable t) {
            logger.catching(t);
        }
    }

    private void printDataSourceStats(final Collection<EntityConfig> configs) {
        if ((configs == null) || configs.isEmpty()) {
            return;
        }
        for (final EntityConfig config : configs) {
            // A null config, or one without a data source, ends the pass over this map, so the
            // configs after it are not logged.
            if ((config == null) || (config.getDataSource() == null)) {
                return;
            }
            logger.info(config.getDataSource().toString(false));
        }
    }

    /**
     * Routes each config by replica type to the primary or secondary maps; nulls and other replica
     * types are skipped, and a null or empty list changes nothing.
     */
    public void setEntities(final List<EntityConfig> entityConfigs) {
        if ((entityConfigs == null) || entityConfigs.isEmpty()) {
            return;
        }
        for (final EntityConfig entityConfig : entityConfigs) {
            if (entityConfig == null) {
                continue;
            }
            switch (entityConfig.getReplicaType()) {
            case PRIMARY:
                this.add(true, entityConfig);
                break;
            case SECONDARY:
                this.add(false, entityConfig);
                break;
            default:
                break;
            }
        }
    }

    protected boolean hasPrimaryEntities() {
        return (primary != null) && !primary.isEmpty();
    }

    @Override
    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    /**
     * Writes to standard output as well as to the log around the shutdown.
     */
    @Override
    public void onShutdown(final long timestamp) {
        System.out.println("DataSourceProvider.onShutdown");
        logger.entry(timestamp);
        shutdown();
        System.out.println("DataSourceProvider.onShutdown Complete");
    }

    /**
     * Looked up from the Spring context on first use and kept; setFactory can supply it instead.
     */
    public DataSourceFactory getFactory() {
        if (factory == null) {
            factory = (DataSourceFactory) SpringApplicationContext
                    .getBean("dataSourceFactory");
        }
        return factory;
    }

    public void setFactory(DataSourceFactory factory) {
        this.factory = factory;
    }

    /**
     * Changes the session character set only when it differs from the one recorded on the
     * connection under the "ch" client-info key, which updateCharEncoding writes after running the
     * query. Types other than main, customer replica and customer database return before anything
     * changes. Example: latin1 recorded and the customer wants utf8, so the setCharacterSet query
     * runs and utf8 is recorded.
     */
    protected void setCharEncoding(Connection conn, EntityType entityType, ISQLDataEntity sqlDataEntity) throws SQLException {
        String currentCharEncoding = conn.getClientInfo("ch");
        if (currentCharEncoding == null) {
            currentCharEncoding = "";
        }
        String newCharEncoding = "";
        if (entityType == EntityType.VCC_MAIN_DB
                || entityType == EntityType.VCC_MAIN_CUST_REPLICA) {
            newCharEncoding = getMainDBOverrideCharEncoding();
        } else if (entityType == EntityType.CUSTOMER_DB) {
            newCharEncoding = getCustomerCharEncoding(getFactory(), sqlDataEntity);
        } else {
            return;
        }

        if (currentCharEncoding != null && currentCharEncoding.equals(newCharEncoding)) {
            logger.debug("Using existing char set on the connection for entityType {}. current char set {}", entityType, currentCharEncoding);
            return;
        } else {
            if (logger.isDebugEnabled()) {
                String dbName = (String) ExecutionContext.get("customerDB-databaseName");
                String dsName = (String) ExecutionContext.get("customerDB-dataSourceName");
                String msg = entityType == EntityType.CUSTOMER_DB ? String.format("dbName = %s, dsName = %s", dbName, dsName) : "";
                logger.debug("Changing the char set on the connection for entityType {}. current char set {} new char set {}, {}", entityType, currentCharEncoding, newCharEncoding, msg);
            }
            updateCharEncoding(conn, newCharEncoding, sqlDataEntity);
        }
    }

    /**
     * Runs the setCharacterSet query with the encoding as its parameter, then records the encoding
     * on the connection so later calls on the same connection skip the query.
     */
    private void updateCharEncoding(Connection conn, String charEncoding, ISQLDataEntity sqlDataEntity) throws SQLClientInfoException {
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put("charEncoding", charEncoding);
        sqlDataEntity.execute(conn, setCharacterSet, paramValues);
        conn.setClientInfo("ch", charEncoding);
    }

    /**
     * Main database encoding from the vcc.dataSource.charEncoding property, trimmed. Only latin1
     * or utf8 are accepted; anything else, a missing property or a RuntimeException gives latin1.
     * Example: " utf8 " becomes utf8, and "utf8mb4" becomes latin1.
     */
    private String getMainDBOverrideCharEncoding() {
        String charEncoding = null;
        try {
            if (getEntityUtil() != null) {
                charEncoding = getEntityUtil().getProperty("vcc.dataSource.charEncoding");
                if (charEncoding != null) {
                    charEncoding = charEncoding.trim();
                    logger.debug("Override charEncoding for vcc db {}  = {}", "vcc.dataSource.charEncoding", charEncoding);
                    if ((!(charEncoding.equals("latin1")) && !(charEncoding.equals("utf8")))) {
                        charEncoding = null;
                    }
                }
            }
        } catch (RuntimeException ex) {
            logger.warn("Error while getting char set", ex);
        }
        charEncoding = (charEncoding == null ? "latin1" : charEncoding); //add default
        return charEncoding;
    }

    /**
     * Customer encoding: the org cache entry first, then a database lookup when both names are in
     * the execution context. A missing or unrecognized result falls back to latin1 with a warning.
     */
    private String getCustomerCharEncoding(DataSourceFactory dataSourceFactory, ISQLDataEntity sqlDataEntity) {
        String charEncoding = null;
        OrgCacheData orgCacheData = getOrgCacheData(dataSourceFactory);

        if (orgCacheData != null) {
            charEncoding = orgCacheData.getCharEncoding();
        }
        String dbName = (String) ExecutionContext.get("customerDB-databaseName");
        String dsName = (String) ExecutionContext.get("customerDB-dataSourceName");

        if (charEncoding == null && dsName != null && dbName != null) {
            charEncoding = getCharEncodingFromStats(dsName, dbName, sqlDataEntity);
        }

        if (charEncoding == null || !(charEncoding.equals("latin1") || charEncoding.equals("utf8"))) {
            charEncoding = "latin1"; //add default
            logger.warn("using default char set for dsName : {}, dbName : {}", dsName, dbName);
        }
        return charEncoding;
    }

    /**
     * Org cache lookup by, in order, the tenant id of userData in the execution context, the
     * session user's org id, and a domainId in the execution context; each id is turned into a
     * string for the key. Returns null when the factory is null or nothing matches.
     */
    private OrgCacheData getOrgCacheData(DataSourceFactory dataSourceFactory) {
        UserData userData = (UserData) ExecutionContext.get("userData");
        if (userData != null && userData.getTenantId() != null && dataSourceFactory != null) {
            OrgCacheData data = dataSourceFactory.getDsCaches().get(userData.getTenantId() + "");
            if (data != null) {
                return data;
            }
        }
        final Session session = SessionHolder.getSession();
        if (session != null) {
            final UserPrincipal principal = session.getUser();
            if (principal != null && dataSourceFactory != null) {
                final Long orgId = principal.getOrgId();
                if (orgId != null) {
                    OrgCacheData data = dataSourceFactory.getDsCaches().get(orgId + "");
                    if (data != null) {
                        return data;
                    }
                }
            }
        }
        Long domainId = (Long) ExecutionContext.get("domainId");
        if (domainId != null && dataSourceFactory != null) {
            OrgCacheData data = dataSourceFactory.getDsCaches().get(domainId + "");
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    /**
     * Runs the flag query for the data source and database. Each row's ALLOW_UTF8_STORAGE flags
     * are mapped to an encoding name by EntityUtil and appended, and row errors are only logged.
     * No row gives null; several rows give their names joined, which the caller accepts only if
     * the text is exactly latin1 or utf8.
     */
    private String getCharEncodingFromStats(String dsName, String dbName, ISQLDataEntity sqlDataEntity) {
        logger.info("DB look up to get customer char set for dsName : {}, dbName : {}", dsName, dbName);
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put("dbName", dbName);
        paramValues.put("dsName", dsName);
        paramValues.put("allowUtf8Storage", 50);
        final StringBuilder result = new StringBuilder();
        sqlDataEntity.select(getLoadCustomerDBCharEncodingFlagQuery(), paramValues, data -> {
            try {
                int flags = data.getInt("ALLOW_UTF8_STORAGE");
                result.append(getEntityUtil().getCharEncodingFromFlags(flags));
            } catch (final Exception e) {
                logger.catching(e);
            }
        });

        return result.length() == 0 ? null : result.toString();
    }

    public Query getLoadCustomerDBCharEncodingFlagQuery() {
        return loadCustomerDBCharEncodingFlagQuery;
    }

    public void setLoadCustomerDBCharEncodingFlagQuery(Query loadCustomerDBCharEncodingFlagQuery) {
        this.loadCustomerDBCharEncodingFlagQuery = loadCustomerDBCharEncodingFlagQuery;
    }

    public void setSetCharacterSet(Query setCharacterSet) {
        this.setCharacterSet = setCharacterSet;
    }

    /**
     * Returns the field if set; otherwise looks in the execution context, then at the Spring bean,
     * and caches what it finds in the field, so later calls and direct readers of the field see
     * it.
     */
    private EntityUtil getEntityUtil() {
        if (entityUtil != null) {
            return entityUtil;
        }
        if (ExecutionContext.get("entityUtil") != null) {
            entityUtil = (EntityUtil) ExecutionContext.get("entityUtil");
        }

        if (entityUtil == null && SpringApplicationContext.containsBean("entityUtil")) {
            entityUtil = (EntityUtil) SpringApplicationContext.getBean("entityUtil");
        }
        return entityUtil;
    }
}
