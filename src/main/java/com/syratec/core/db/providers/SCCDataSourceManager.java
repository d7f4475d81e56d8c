/*
 * Resolves a tenant id to SCCTenantData (data source name, schema and entity type) by querying
 * loadSCCTenantDataSourceQuery. Results are cached in a concurrent map that is cleared as a whole
 * once the configured TTL has passed. Server clusters listed in the property
 * customer.sccdb.sccMainClusters count as SCC_MAIN_DB and all others as SCC_CUSTOMER_DB. Until
 * initialize runs, the list is empty and every cluster is treated as a customer cluster.
 */
package com.syratec.core.db.providers;

import com.syratec.core.db.DataSourceFactory;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.RowData;
import com.syratec.core.db.data.EntityType;
import com.syratec.svc.base.util.Utils;
import com.google.common.base.Splitter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class SCCDataSourceManager {

    private static final Logger LOGGER = LogManager.getLogger(SCCDataSourceManager.class);

    /**
     * Shared result for rows whose server_cluster_id is NULL; it carries no data source name or
     * schema.
     */
    private static final SCCTenantData MAIN_DB_TENANT_DATA = new SCCTenantData(null, null, EntityType.SCC_MAIN_DB);

    private final Map<Long, SCCTenantData> tenantsData = new ConcurrentHashMap<>();

    /**
     * Replaced by a new set in initialize rather than changed in place.
     */
    private Set<Long> sccMainClusters = Collections.emptySet();

    /**
     * Epoch millis of the last cache clear; starting at 0 makes the first getTenantData call clear
     * the empty cache and start the TTL window.
     */
    private AtomicLong lastDatasourcesUpdate = new AtomicLong(0);

    @Resource(name = "loadSCCTenantDataSourceQuery")
    private Query loadSCCTenantDataSourceQuery;

    @Resource(name = "entityUtil")
    private EntityUtil entityUtil;

    public EntityType getEntityType(long serverClusterId) {
        return sccMainClusters.contains(serverClusterId) ? EntityType.SCC_MAIN_DB : EntityType.SCC_CUSTOMER_DB;
    }

    public String getDataSourceName(long serverClusterId) {
        // For example, cluster 7 gives "SCCCustomerDS7".
        return "SCCCustomerDS" + serverClusterId;
    }

    private SCCTenantData processRowData(RowData data) {
        long serverClusterId = data.getLong("server_cluster_id");
        // Must be checked right after getLong, because a primitive long cannot hold SQL NULL and
        // reads as 0.
        if (data.wasNull()) {
            return MAIN_DB_TENANT_DATA;
        }
        String schema = data.getString("schema");
        long tenantId = data.getLong("tenant_id");

        // Main-cluster rows may lack a schema, but customer-cluster rows need one; returning null
        // means computeIfAbsent stores nothing, so the tenant is queried again next time.
        if (getEntityType(serverClusterId) == EntityType.SCC_CUSTOMER_DB && Utils.isBlank(schema)) {
            LOGGER.warn("Schema information is missing for tenantId[{}]", tenantId);
            return null;
        }
        String dataSourceName = getDataSourceName(serverClusterId);

        LOGGER.debug("SCCTenantData - tenantId[{}] - serverClusterId[{}], dataSourceName[{}], schema[{}]", tenantId, serverClusterId, dataSourceName, schema);

        return new SCCTenantData(dataSourceName, schema, getEntityType(serverClusterId));
    }

    private SCCTenantData loadTenantData(ISQLDataEntity sqlDataEntity, long tenantId) {
        return sqlDataEntity.singletonSelect(loadSCCTenantDataSourceQuery, "tenantId", tenantId,
                this::processRowData);
    }

    private boolean isDatasourcesUpdateNeeded() {
        long timeout = entityUtil.getLong("freedom.datasourceFactory.configCache.ttl", DataSourceFactory.MIN_DATASOURCES_CONFIG_CACHE_TTL);
        // The configured TTL is floored at the factory's minimum, so a small or negative setting
        // cannot make the cache reload on every call.
        if (timeout < DataSourceFactory.MIN_DATASOURCES_CONFIG_CACHE_TTL) {
            timeout = DataSourceFactory.MIN_DATASOURCES_CONFIG_CACHE_TTL;
        }
        return (System.currentTimeMillis() - lastDatasourcesUpdate.get() >= timeout);
    }

    public SCCTenantData getTenantData(ISQLDataEntity sqlDataEntity, long tenantId) {
        // Non-positive ids return null without touching the cache or the database.
        if (tenantId <= 0) {
            return null;
        }
        if (isDatasourcesUpdateNeeded()) {
            // The timestamp is reset before clearing, so after expiry every tenant is reloaded on
            // its next request.
            lastDatasourcesUpdate.set(System.currentTimeMillis());
            tenantsData.clear();
        }

        return tenantsData.computeIfAbsent(tenantId, id -> loadTenantData(sqlDataEntity, id));
    }

    @PostConstruct
    public void initialize() {
        String mappingString = entityUtil.getProperty("customer.sccdb.sccMainClusters");

        if (!StringUtils.isEmpty(mappingString)) {
            // Parses a comma-separated list such as "3,5" into {3, 5}. Pieces are not trimmed, so
            // entries must be bare digits for Long.parseLong to accept them.
            sccMainClusters = StreamSupport.stream(
                    Splitter.on(',').split(mappingString).spliterator(), false)
                    .map(Long::parseLong)
                    .collect(Collectors.toSet());
        }
    }
}
