/*
 * Resolves OrgMetadata for a partition id through an in-memory cache with time-based expiry,
 * falling back to a database query whose result is reconciled with a shared data store by
 * migration timestamp. getOrgDataByPartitionFk first diverts to the old-location store when the
 * session's supervisor role may migrate and the target location is primary; otherwise it checks
 * the cache, and on a miss takes a per-partition local lock, rechecks, queries, reconciles and
 * caches. Any non-empty result is then set as the database context.
 */
package com.syratec.core.security.service;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.data.IDataStore;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.domainstate.OrgMetadata;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.LockUtils;
import com.syratec.foundation.lock.local.ILocalLockFactory;
import com.syratec.foundation.lock.local.LocalLockType;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.migration.SwitchoverMetadataManager;
import com.syratec.svc.migration.UserMigrationStateManager;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

public class OrgMetadataProvider {
    private static final ILogger LOG = Log4jLogger.build(OrgMetadataProvider.class);
    /**
     * Cache lifetime in milliseconds for ordinary lookups: an entry stamped at 1000 is served
     * while the current time is at most 61000.
     */
    private static final long EXPIRE_TIME = 60000; //one minute
    /**
     * Shorter lifetime for lookups made while the execution context requests a web-session reload;
     * only entries built in reload mode get it.
     */
    private static final long EXPIRE_TIME_RELOAD_WEB_SESSION = 5000; // 5 seconds
    private static final String LOAD_STORE_ERROR = "can't load partitionOrgMetadataDataStore ";

    @Resource
    private ILocalLockFactory localLockFactory;
    @Resource
    private ISQLDataEntity sqlDataEntity;
    @Resource
    private UserMigrationStateManager userMigrationStateManager;
    @Resource
    private SwitchoverMetadataManager switchoverMetadataManager;

    @Resource(name = "loadPartitionDataQuery")
    private Query loadPartitionDataQuery;
    @Resource(name = "oldOrgMetadataDataStore")
    private IDataStore oldOrgMetadataDataStore; //contains Org metadata stored in the "old" location
    @Resource(name = "partitionOrgMetadataDataStore")
    private IDataStore partitionOrgMetadataDataStore; // contains Org metadata for target domain which migrating to partition level

    /**
     * Last non-empty metadata loaded per partition id. Entries are only replaced, never removed,
     * so an expired one stays available as the last-known fallback when a reload fails.
     */
    private final Map<String, OrgMetadata> partitionOrgMetadataMap = new ConcurrentHashMap<>();

    public OrgMetadata getOrgDataByPartitionFk(String partitionId) {
        LOG.trace("getOrgDataByPartitionFk {}", partitionId);
        // A null partition id returns at once, before any lock, query or context change.
        if (partitionId == null) {
            return null;
        }
        // This path reads the old-location store by the session's org id rather than the partition
        // id, and touches neither the cache nor the database context.
        if (isOldOrgMetadataRequired()) {
            return (OrgMetadata) oldOrgMetadataDataStore.get(SessionHolder.getSession().getOrgId());
        }

        //determine whether we need to reload web session context
        Boolean obj = (Boolean) ExecutionContext.get("reloadWebSession");
        boolean reloadWebSessionContext = (obj == null)?false:obj;

        // One timestamp serves both cache checks, so the recheck after waiting for the lock judges
        // expiry as of the moment the call began.
        long currentStamp = System.currentTimeMillis();
        OrgMetadata data = getOrgMetadata(partitionId, currentStamp, reloadWebSessionContext);

        if (data == null) {
            // The lock is named per partition id, so only loads of the same partition wait on each
            // other; the recheck inside lets a thread that waited reuse what the lock holder just
            // cached instead of querying again.
            IF9Lock lock = localLockFactory.getLock("partition_id_" + partitionId, LocalLockType.GENERIC);
            LockUtils.lockOrThrow(lock);
            try {
                data = getOrgMetadata(partitionId, currentStamp, reloadWebSessionContext);
                if (data == null) {
                    OrgMetadata newData = loadOrgDataByPartitionFk(partitionId, reloadWebSessionContext);
                    newData = compareAndUpdateDataStore(newData, partitionId);
                    // Null or empty here means the query gave nothing and the store had nothing
                    // usable or could not be read; the expired cache entry is used instead, which
                    // is null on a first load.
                    if (newData == null || newData.isEmpty()) {
                        LOG.warn("Using expired(last known) OrgMetadata for partition.");
                        data = partitionOrgMetadataMap.get(partitionId);
                    } else {
                        data = newData;
                        partitionOrgMetadataMap.put(partitionId, data);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        // Null or empty metadata leaves the database context unchanged.
        if (data != null && !data.isEmpty()) {
            DatabaseContextUtils.setDatabaseContext(data);
        }
        return data;
    }

    /**
     * Picks between the queried row and the data store's copy by migration timestamp and keeps the
     * store current. With database 100 and store 200 the store copy is returned; with database 300
     * and store 200 the database copy is written to the store and returned; equal timestamps
     * return the database copy with no write; an empty database result with a non-empty store copy
     * returns the store copy.
     */
    private OrgMetadata compareAndUpdateDataStore(OrgMetadata dbOrgMetadata, String partitionId) {
        OrgMetadata latestOrgMetadata = dbOrgMetadata;
        try {
            OrgMetadata storageOrgMetadata = (OrgMetadata) partitionOrgMetadataDataStore.get(partitionId);

            boolean storageOrgMetadataIsEmpty = storageOrgMetadata == null || storageOrgMetadata.isEmpty();
            boolean dbOrgMetadataIsEmpty = dbOrgMetadata == null || dbOrgMetadata.isEmpty();

            boolean takeFromDataStore = !storageOrgMetadataIsEmpty && (
                    dbOrgMetadataIsEmpty || dbOrgMetadata.getMigrationTimestamp() < storageOrgMetadata.getMigrationTimestamp()
            );
            boolean needDataStoreUpdate = !dbOrgMetadataIsEmpty && (
                    storageOrgMetadataIsEmpty || dbOrgMetadata.getMigrationTimestamp() > storageOrgMetadata.getMigrationTimestamp()
            );

            if (takeFromDataStore) {
                latestOrgMetadata = storageOrgMetadata;
                LOG.info("OrgMetadata in DB: " + dbOrgMetadata);
                LOG.info("Return OrgMetadata from data store: " + latestOrgMetadata);
            } else if (needDataStoreUpdate) {
                LOG.info("OrgMetadata in data store: " + storageOrgMetadata);
                LOG.info("Updating OrgMetadata in data store: " + dbOrgMetadata);
                partitionOrgMetadataDataStore.put(partitionId, dbOrgMetadata);
            }
        } catch (Exception e) {
            LOG.error(LOAD_STORE_ERROR, e);
        }

        return latestOrgMetadata;
    }

    private boolean isOldOrgMetadataRequired() {
        Session session = SessionHolder.getSession();
        if (session == null || session.getOrgId() == null) {
            return false;
        }
        // Both checks are made for the supervisor role, whatever role the session itself has.
        return switchoverMetadataManager.canUserMigrate(session, UserRole.SUPERVISOR) &&
                userMigrationStateManager.isTargetLocationPrimary(session, UserRole.SUPERVISOR);
    }

    private OrgMetadata loadOrgDataByPartitionFk(String partitionId, boolean reloadWebSessionContext) {
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put("partitionId", partitionId);
        try {
            return sqlDataEntity.singletonSelect(loadPartitionDataQuery, paramValues, data -> {
                // The flag records which mode built this entry; getOrgMetadata later refuses a
                // normal-mode entry for a reload request.
                OrgMetadata result = new OrgMetadata(reloadWebSessionContext);
                result.setTenantId(data.getObject("tenantId", Long.class));
                result.setTenantName(data.getString("tenantName"));
                result.setAccountId(data.getObject("accountId", Long.class));
                result.setProviderId(data.getLong("providerId"));
                result.setDomainId(data.getObject("domainId", Long.class));
                result.setDomainName(data.getString("domainName"));
                result.setDataSourceName(data.getString("dataSourceName"));
                result.setDatabaseName(data.getString("databaseName"));
                result.setHostId(data.getObject("hostId", Long.class));
                result.setJmsHost(data.getString("jmsHost"));
                result.setCoreHost(data.getString("coreHost"));
                result.setCustomerPortalUrl(data.getString("customerPortalUrl"));
                result.setDataCenterId(data.getLong("dataCenterId"));
                result.setDataCenterName(data.getString("dataCenterName"));
                result.setClientLogsFtpServer(data.getString("clientLogsFtpServer"));
                result.setDomainFlags(data.getLong("domainFlags"));
                result.setTenantFlags(data.getLong("tenantFlags"));
                String providers = data.getString("providerHosts");
                // This exception is caught below, so a partition without provider hosts yields
                // null rather than an error for the caller.
                if (providers == null || providers.isEmpty())
                    throw new F9RuntimeException("No ProviderHosts configured for partitionId:" + partitionId);
                // Splits on commas or semicolons and trims each piece: "a, b;c" gives [a, b, c],
                // while "a,,b" keeps an empty middle entry.
                List<String> providerHosts = Lists.newLinkedList(Splitter.on(CharMatcher.anyOf(",;")).trimResults().split(providers));
                result.setProviderHosts(providerHosts);
                result.setMigrationTimestamp(data.getLong("migration_time"));
                return result;
            });
        } catch (Exception ex) {
            LOG.warn("Could not retrieve Partition based org data.", ex);
            return null;
        }
    }

    private OrgMetadata getOrgMetadata(String partitionId, long currentStamp, boolean reloadWebSessionContext) {
        OrgMetadata data = partitionOrgMetadataMap.get(partitionId);
        // With no cached entry the stamp stays 0, so any current time exceeds it and null is
        // returned.
        long expireStamp = 0; //let's load data in a case when we do not have it
        if (data != null) {
            // A normal-mode entry counts as expired for a reload request, forcing a fresh load;
            // otherwise the lifetime is 5 s in reload mode and 60 s normally, so a reload-mode
            // entry stamped at 1000 is served up to 6000.
            if (!reloadWebSessionContext || data.isReloadWebSessionContext() ) {
                expireStamp = data.getTimeStamp() + (reloadWebSessionContext ? EXPIRE_TIME_RELOAD_WEB_SESSION : EXPIRE_TIME);
            }
        }
        return currentStamp > expireStamp ? null : data;
    }
}
