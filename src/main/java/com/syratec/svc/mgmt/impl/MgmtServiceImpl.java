/*
 * Exposes management operations for a farm-based deployment. It lists farms and their domains
 * through SQL queries, reads single entries from named data stores, scans Aerospike sets for
 * logged-in users, metric configs, stat records and throttle policies, changes global, per-org and
 * per-user log levels, and maintains throttle policies. Every interface operation except
 * getThrottledServices and deleteMetric first calls checkMgmtServiceEnabled, so nothing runs
 * unless the fdm.mgmt.service.enabled setting is true. Most operations that take a farmId store it
 * in ExecutionContext under CUR_FARM_ID before reading any store. The three retrying Aerospike
 * scans make at most three attempts, one second apart, for a fixed set of result codes, and then
 * return null.
 */
package com.syratec.svc.mgmt.impl;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.Record;
import com.aerospike.client.policy.QueryPolicy;
import com.aerospike.client.query.Filter;
import com.aerospike.client.query.IndexType;
import com.aerospike.client.query.RecordSet;
import com.aerospike.client.query.Statement;
import com.aerospike.client.task.IndexTask;
import com.esotericsoftware.kryo.KryoException;
import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.Session;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.app.logger.ILoggerConfigurator;
import com.syratec.core.common.Version;
import com.syratec.core.data.DataStoreData;
import com.syratec.core.data.DataStoreHelper;
import com.syratec.core.data.DataStoreManager;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.data.IDataStore;
import com.syratec.core.data.store.connector.AeroClient;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.SQLUtil;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.service.SecurityService;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.StatLite;
import com.syratec.core.stat.impl.StatServiceImpl;
import com.syratec.core.throttle.ThrottleConfigInfo;
import com.syratec.core.throttle.ThrottlePolicyChain;
import com.syratec.core.throttle.ThrottleServiceInfo;
import com.syratec.core.throttle.ThrottleUtils;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.search.F9SimpleSearchBean;
import com.syratec.svc.base.search.SearchHandler;
import com.syratec.svc.base.serialize.ISerializer;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.syratec.svc.base.util.Utils;
import com.syratec.svc.mgmt.data.UserLite;
import com.syratec.svc.mgmt.interfaces.IMgmtService;
import com.syratec.svc.sat.data.Farm;
import com.syratec.svc.sat.data.FarmDomains;
import com.syratec.svc.sat.data.State;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.logging.log4j.Level;

/**
 * Suppresses warnings for the raw IDataStore casts and the untyped serializer.deserialize results,
 * which are assigned straight to the expected types.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MgmtServiceImpl implements IMgmtService {

    private static final ILogger LOG = Log4jLogger.build(MgmtServiceImpl.class);

    // Settings key read by checkMgmtServiceEnabled with a default of false, so the service stays
    // disabled until the key is set to true.
    public static final String FDM_MGMT_SERVICE_ENABLED = "fdm.mgmt.service.enabled";

    // ExecutionContext key under which the caller's farmId is placed before any store lookup,
    // query or delegate call.
    public static final String CUR_FARM_ID = "CUR_FARM_ID";

    @Resource(name = "sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;

    @Resource(name = "loadAllDomainIdFarmIdQuery")
    private Query loadAllDomainIdFarmIdQuery;

    @Resource(name = "loadAllFarmInfoQuery")
    private Query loadAllFarmInfoQuery;

    @Resource(name = "securityService")
    private SecurityService securityService;

    @Resource(name = "throttleConfigStore")
    IDataStore throttleConfigStore;

    @Resource(name = "statServiceImpl")
    StatServiceImpl statServiceImpl;

    @Resource(name = "aeroClient")
    private AeroClient aeroClient;

    @Resource(name = "entityUtil")
    private EntityUtil entityUtil;

    @Resource
    private ILoggerConfigurator loggerConfigurator;

    // Aerospike namespace used only by getAllDomainUsers; getLogLevels and
    // getThrottleConfigurations query the fixed "freedom" namespace whatever this is set to.
    private String dataNamespace = "freedom";

    // Aerospike namespace used by getAllMetric and the private getStats scan, and by the index
    // that getStats creates on demand.
    private String statNamespace = "freedom";

    // Decodes the byte array stored in the "v" bin of scanned records into app keys, metric
    // configs or throttle policy chains; the result type is taken from the assignment target.
    private ISerializer serializer = new KryoSerializer();

    // Runs the "GET_ALL_USER_CACHE" operation for getAllUserData.
    DataStoreHelper helper = new DataStoreHelper();

    // Combo-key store read per organisation by getLoggedInUsers; getAllDomainUsers scans the
    // Aerospike set of the same name directly instead of going through this bean.
    @Resource(name = "loggedInUsersStore")
    private IComboKeyDataStore loggedInUsersStore;

    // Creates a secondary index named setName + "_index" on one bin with the default policy (null)
    // and waits on the returned task. Any failure, including an index that already exists, is
    // logged at warn and swallowed, so the caller's retry loop decides what happens next.
    private void createIndex(String namespace, String setName, String binName, IndexType indexType) {
        LOG.trace("createIndex(namespace='<>', setName='<>', binName='<>', indexType='<>')", namespace, setName,
                binName, indexType);
        try {
            IndexTask res = aeroClient.getClient().createIndex(null, namespace, setName, setName + "_index", binName,
                    indexType);
            // wait for the index to be built
            res.waitTillComplete(1000);
        } catch (Exception e) {
            LOG.warn("Index creation failed. " + e.getMessage(), e);
        }
    }

    public String getDataNamespace() {
        LOG.info("getDataNamespace()");
        return LOG.infoExit("getDataNamespace returns '<>'", dataNamespace);
    }

    public void setDataNamespace(String dataNamespace) {
        LOG.info("setDataNamespace(dataNamespace='<>')", dataNamespace);
        this.dataNamespace = dataNamespace;
    }

    public String getStatNamespace() {
        LOG.info("getStatNamespace()");
        return LOG.infoExit("getStatNamespace returns '<>'", statNamespace);
    }

    public void setStatNamespace(String statNamespace) {
        LOG.info("setStatNamespace(statNamespace='<>')", statNamespace);
        this.statNamespace = statNamespace;
    }

    // Guard called at the start of nearly every operation; it throws F9RuntimeException unless the
    // flag setting is explicitly true, since a missing setting falls back to false.
    private void checkMgmtServiceEnabled() {
        LOG.trace("checkMgmtServiceEnabled()");

        if (!entityUtil.getBoolean(FDM_MGMT_SERVICE_ENABLED, false)) {
            throw new F9RuntimeException("mgmt service is disabled");
        }
    }

    // Builds one Farm per row of the farm-info query. The numeric farmId column is turned into its
    // decimal string, farmVersion is parsed into a Version, and only a farmState of "enabled" in
    // any letter case gives ENABLED. Any other value, including null, gives DISABLED. An empty
    // result yields an empty list, never null.
    @Override
    public Collection<Farm> getFarms() {
        LOG.info("getFarms()");
        checkMgmtServiceEnabled();

        final Collection<Farm> farms = new ArrayList<Farm>();

        sqlDataEntity.simpleSelect(loadAllFarmInfoQuery, (data) -> {
            Farm farm = new Farm();
            farm.setId(String.valueOf(data.getObject("farmId", Long.class)));
            farm.setName(data.getString("farmName"));
            farm.setVersion(new Version(data.getString("farmVersion")));

            String state = data.getString("farmState");
            if (state != null && state.equalsIgnoreCase("enabled")) {
                farm.setState(State.ENABLED);
            } else {
                farm.setState(State.DISABLED);
            }
            farms.add(farm);
        });

        return LOG.infoExit("getFarms returns '<>'", farms);
    }

    // Loads every domain/farm pair, groups the domain ids by farm id in memory, and returns only
    // the group for the requested farm, or null if that farm has no rows.
    @Override
    public FarmDomains getFarmDomains(String farmId) {
        LOG.info("getFarmDomains(farmId='<>')", farmId);
        checkMgmtServiceEnabled();

        final Map<String, FarmDomains> domainFarmMap = new ConcurrentHashMap<>();
        try {
            // Example: rows (10,"3"), (11,"3"), (12,"4") produce farm "3" with ["10","11"] and
            // farm "4" with ["12"]; asking for "3" returns the first. Rows with a null domainId or
            // farmId are skipped.
            sqlDataEntity.simpleSelect(loadAllDomainIdFarmIdQuery, (data) -> {
                Long domainId = SQLUtil.getLongOnNull(data, "domainId");
                String farmId1 = data.getString("farmId");
                if (domainId != null && farmId1 != null) {
                    FarmDomains domains = domainFarmMap.get(farmId1);
                    if (domains == null) {
                        // Creates the group on the first row for a farm; later rows for that farm
                        // append to the same domainIds list.
                        domainFarmMap.put(farmId1, new FarmDomains());
                        domains = domainFarmMap.get(farmId1);
                    }
                    domains.farmId = farmId1;
                    if (domains.domainIds == null) {
                        domains.setDomainIds(new ArrayList<>());
                    }
                    domains.domainIds.add("" + domainId);
                }
            });
        } catch (Exception e) {
            LOG.catching(e);
        }

        return LOG.infoExit("getFarmDomains returns '<>'", domainFarmMap.get(farmId));
    }

    // Returns the user keys held in loggedInUsersStore for one organisation. A null orgId returns
    // null before the store is read, and a store that has no map for the org also yields null
    // rather than an empty set.
    @Override
    public Set<String> getLoggedInUsers(String orgId, String farmId) {
        LOG.info("getLoggedInUsers(orgId='<>', farmId='<>')", orgId, farmId);
        checkMgmtServiceEnabled();
        ExecutionContext.put(CUR_FARM_ID, farmId);
        if (orgId == null) {// if orgId is null then return null as we wont have else way to identify org
            return LOG.infoExit("getLoggedInUsers returns '<>'", null);
        }
        Map<String, Object> users = loggedInUsersStore.getAll(orgId);
        return LOG.infoExit("getLoggedInUsers returns '<>'", users != null ? users.keySet() : null);
    }

    // Scans the whole loggedInUsersStore set in dataNamespace and turns each record into a
    // UserLite of (k1, k2, decoded v). Each attempt builds a fresh Statement and RecordSet, and
    // the finally block closes the RecordSet even when the method returns from inside the loop.
    @Override
    public List<UserLite> getAllDomainUsers(String farmId) {
        LOG.info("getAllDomainUsers(farmId='<>')", farmId);
        checkMgmtServiceEnabled();
        ExecutionContext.put(CUR_FARM_ID, farmId);
        List<UserLite> domainUsers = new ArrayList<>();
        String namespace = dataNamespace;
        String setName = "loggedInUsersStore";
        int iteration = 0;
        int maxRetries = 3;
        while (true) {
            try {
                Statement stmt = new Statement();
                stmt.setNamespace(namespace);
                stmt.setSetName("loggedInUsersStore");
                String bins[] = {"k1", "k2", "v"};// k1: domainId, k2: username, v: appKey
                stmt.setBinNames(bins);
                QueryPolicy queryPolicy = new QueryPolicy();
                RecordSet rs = aeroClient.getClient().query(queryPolicy, stmt);
                try {
                    while (rs.next()) {
                        // A record that fails to cast or deserialize is logged and skipped, so the
                        // returned list can be shorter than the set without any error reaching the
                        // caller.
                        try {
                            Record record = rs.getRecord();
                            String domainId = (String) record.getValue("k1");
                            String username = (String) record.getValue("k2");
                            byte[] data = (byte[]) record.getValue("v");
                            String appKey = serializer.deserialize(data);
                            domainUsers.add(new UserLite(domainId, username, appKey));
                        } catch (Exception e) {
                            LOG.catching(e);
                        }
                    }
                    return LOG.infoExit("getAllDomainUsers returns '<>'", domainUsers);
                } finally {
                    rs.close();
                }
            } catch (AerospikeException ae) {
                // Result codes 1, 9 and 14 are retried after a one-second sleep. iteration goes 1,
                // 2, 3 on successive failures, so the third failure makes 3 < 3 false and the
                // method returns null instead of querying a fourth time. Any other code is
                // rethrown unchanged.
                switch (ae.getResultCode()) {
                    case 1:
                    case 9:
                    case 14:
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Retrying due to aerospike errorcode: " + ae.getResultCode());
                        }
                        // An interrupted sleep is ignored and the retry count still advances.
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        if (++iteration < maxRetries) {
                            continue;
                        } else {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("null-after maxRetries: " + maxRetries);
                            }
                            return LOG.infoExit("getAllDomainUsers returns '<>'", null);
                        }
                    default:
                        throw ae;
                }
            } catch (KryoException ke) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("KryoException " + ke.getMessage());
                }
                throw ke;
            }
        }
    }

    // Resolves a store by name through the Spring bean "dataStoreManager"; a null name
    // short-circuits to null without touching the application context.
    private IDataStore getDataStore(String dataStoreName) {
        LOG.trace("getDataStore(dataStoreName='<>')", dataStoreName);
        if (dataStoreName == null) {
            return LOG.traceExit("getDataStore returns '<>'", null);
        }
        return LOG.traceExit("getDataStore returns '<>'", getStore("dataStoreManager", dataStoreName));
    }

    // Returns null when either name is null or the manager bean lookup yields null; otherwise the
    // manager's result for dataStoreName is passed through as is, null included.
    private IDataStore getStore(String storeManager, String dataStoreName) {
        LOG.trace("getStore(storeManager='<>', dataStoreName='<>')", storeManager, dataStoreName);
        if (storeManager == null || dataStoreName == null) {
            return LOG.traceExit("getStore returns '<>'", null);
        }
        DataStoreManager mgr = (DataStoreManager) SpringApplicationContext.getBean(storeManager);
        if (mgr == null) {
            return LOG.traceExit("getStore returns '<>'", null);
        }

        return LOG.traceExit("getStore returns '<>'", mgr.getDataStore(dataStoreName));
    }

    // Reads one entry by a two-part key. The named store must exist and implement
    // IComboKeyDataStore; otherwise the result is null, as it is when no entry exists. A Session
    // value is rendered with toString and any other value as JSON.
    @Override
    public String getData(String dataStoreName, String key, String key2, String farmId) {
        LOG.info("getData(dataStoreName='<>', key='<>', key2='<>', farmId='<>')", dataStoreName, key, key2, farmId);
        checkMgmtServiceEnabled();
        ExecutionContext.put(CUR_FARM_ID, farmId);
        IDataStore ds = getDataStore(dataStoreName);
        if (ds == null || !(ds instanceof IComboKeyDataStore)) {
            return LOG.infoExit("getData returns '<>'", null);
        }
        Object object = ((IComboKeyDataStore) ds).get(key, key2);
        if (object == null) {
            return LOG.infoExit("getData returns '<>'", null);
        }
        String value = (object instanceof Session) ? object.toString() : Utils.toJSONString(object);
        return LOG.infoExit("getData returns '<>'", value);
    }

    // Single-key variant of getData that accepts any IDataStore, with the same null results and
    // the same Session-versus-JSON rendering.
    @Override
    public String getData(String dataStoreName, String key, String farmId) {
        LOG.info("getData(dataStoreName='<>', key='<>', farmId='<>')", dataStoreName, key, farmId);
        checkMgmtServiceEnabled();
        ExecutionContext.put(CUR_FARM_ID, farmId);
        IDataStore ds = getDataStore(dataStoreName);
        if (ds == null) {
            return LOG.infoExit("getData returns '<>'", null);
        }
        Object object = ds.get(key);
        if (object == null) {
            return LOG.infoExit("getData returns '<>'", null);
        }

        return LOG.infoExit("getData returns '<>'", (object instanceof Session) ? object.toString() : Utils.toJSONString(object));
    }

    // Like the single-key getData, but the key is parsed as a long first, so a non-numeric key
    // throws NumberFormatException. Values are always rendered as JSON, Session objects included.
    @Override
    public String getDataByLongKey(String dataStoreName, String key, String farmId) {
        LOG.info("getDataByLongKey(dataStoreName='<>', key='<>', farmId='<>')", dataStoreName, key, farmId);
        checkMgmtServiceEnabled();
        ExecutionContext.put(CUR_FARM_ID, farmId);
        IDataStore ds = getDataStore(dataStoreName);
        if (ds == null) {
            return LOG.infoExit("getDataByLongKey returns '<>'", null);
        }
        long k = Long.parseLong(key);
        Object object = ds.get(k);
        if (object == null) {
            return LOG.infoExit("getDataByLongKey returns '<>'", null);
        }

        return LOG.infoExit("getDataByLongKey returns '<>'", Utils.toJSONString(object));
    }

    @Override
    public String getGlobalLogLevel() {
        LOG.info("getGlobalLogLevel()");
        checkMgmtServiceEnabled();
        return LOG.infoExit("getGlobalLogLevel returns '<>'", loggerConfigurator.getGlobalLogLevel().name());
    }

    @Override
    public void setGlobalLogLevel(String level) {
        LOG.info("setGlobalLogLevel(level='<>')", level);
        checkMgmtServiceEnabled();
        loggerConfigurator.setGlobalLogLevel(getLogLevelByName(level));
    }

    @Override
    public void resetGlobalLogLevel() {
        LOG.info("resetGlobalLogLevel()");
        checkMgmtServiceEnabled();
        loggerConfigurator.resetGlobalLogLevel();
    }

    // Scans loggerConfigStore and maps id to level name. Each record key is split on dots: part 0
    // is used for org ids and part 1 for user ids. For example, a key "42.17" gives "42" when
    // isOrgIds is true and "17" otherwise. Null ids returns every id found, an empty set returns
    // an empty map without querying, and the wildcard "*" is never returned. When two records
    // yield the same id, the later one read wins.
    private Map<String, String> getLogLevels(Set<String> ids, boolean isOrgIds) {
        LOG.trace("getLogLevels(ids='<>', isOrgIds='<>')", ids, isOrgIds);
        if ((ids != null) && ids.isEmpty()) {
            return LOG.traceExit("getLogLevels returns '<>'", Collections.emptyMap());
        }

        Map<String, String> levels = new HashMap<>();
        // we should provide resource key depending on type of requested ids
        int keyPartIndex = isOrgIds ? 0 : 1;

        Statement stmt = new Statement();
        stmt.setBinNames(new String[]{"key", "level"});
        stmt.setNamespace("freedom");
        stmt.setSetName("loggerConfigStore");

        // try-with-resources closes the RecordSet; Aerospike failures are wrapped in
        // F9RuntimeException and are not retried here.
        try (RecordSet result = aeroClient.getClient().query(new QueryPolicy(), stmt)) {
            while (result.next()) {
                String value = (String) result.getRecord().getValue("level");
                String[] keyParts = ((String) result.getRecord().getValue("key")).split("\\.");
                String key = keyParts[keyPartIndex];
                if (((ids == null) || ids.contains(key)) && !key.equals("*")) {
                    levels.put(key, value);
                }
            }
        } catch (AerospikeException e) {
            throw new F9RuntimeException(e);
        }

        return LOG.traceExit("getLogLevels returns '<>'", levels);
    }

    // Copies orgIds into a set so membership checks in getLogLevels are constant time; null is
    // passed through and means all orgs.
    @Override
    public Map<String, String> getOrgsLogLevel(Collection<String> orgIds) {
        LOG.info("getOrgsLogLevel(orgIds='<>')", orgIds);
        checkMgmtServiceEnabled();
        return LOG.infoExit("getOrgsLogLevel returns '<>'",
                getLogLevels((orgIds == null) ? null : new HashSet<>(orgIds), true));
    }

    // Each key must parse as a long org id and each value as a log4j level name. Entries are
    // applied one by one in map order, so a bad key or level throws after the earlier entries have
    // already been applied.
    @Override
    public void setOrgsLogLevel(Map<String, String> logLevels) {
        LOG.info("setOrgsLogLevel(logLevels='<>')", logLevels);
        checkMgmtServiceEnabled();

        if (logLevels != null) {
            for (Map.Entry<String, String> levelEntry : logLevels.entrySet()) {
                loggerConfigurator.setOrgLogLevel(Long.valueOf(levelEntry.getKey()),
                        getLogLevelByName(levelEntry.getValue()));
            }
        }
    }

    // Each id must parse as a long; a bad id throws after the earlier ids were already reset. A
    // null collection does nothing.
    @Override
    public void resetOrgsLogLevel(Collection<String> orgIds) {
        LOG.info("resetOrgsLogLevel(orgIds='<>')", orgIds);
        checkMgmtServiceEnabled();

        if (orgIds != null) {
            for (String orgId : orgIds) {
                loggerConfigurator.resetOrgLogLevel(Long.valueOf(orgId));
            }
        }
    }

    // Same as getOrgsLogLevel but matches the second dot-separated part of each logger config key.
    @Override
    public Map<String, String> getUsersLogLevel(Collection<String> userIds) {
        LOG.info("getUsersLogLevel(userIds='<>')", userIds);
        checkMgmtServiceEnabled();
        return LOG.infoExit("getUsersLogLevel returns '<>'",
                getLogLevels((userIds == null) ? null : new HashSet<>(userIds), false));
    }

    // Same per-entry order and partial-application behaviour as setOrgsLogLevel, applied to user
    // ids.
    @Override
    public void setUsersLogLevel(Map<String, String> logLevels) {
        LOG.info("setUsersLogLevel(logLevels='<>')", logLevels);
        checkMgmtServiceEnabled();

        if (logLevels != null) {
            for (Map.Entry<String, String> levelEntry : logLevels.entrySet()) {
                loggerConfigurator.setUserLogLevel(Long.valueOf(levelEntry.getKey()),
                        getLogLevelByName(levelEntry.getValue()));
            }
        }
    }

    // Resets each user id in order; a non-numeric id throws after the earlier ones were reset.
    @Override
    public void resetUsersLogLevel(Collection<String> userIds) {
        LOG.info("resetUsersLogLevel(userIds='<>')", userIds);
        checkMgmtServiceEnabled();

        if (userIds != null) {
            for (String userId : userIds) {
                loggerConfigurator.resetUserLogLevel(Long.valueOf(userId));
            }
        }
    }

    // Maps a level name through log4j's Level.valueOf; an unknown name becomes an
    // F9RuntimeException carrying 400 and the offending name.
    private static Level getLogLevelByName(String name) {
        LOG.trace("getLogLevelByName(name='<>')", name);
        try {
            return LOG.traceExit("getLogLevelByName returns '<>'", Level.valueOf(name));
        } catch (IllegalArgumentException e) {
            throw new F9RuntimeException(400L, "Invalid level name '" + name + "'");
        }
    }

    // Scans every record of the throttleConfigStore set and wraps each decoded ThrottlePolicyChain
    // in a ThrottleConfigInfo. Unlike the retrying scans, there is no per-record catch and no
    // retry: a decode failure propagates, and Aerospike errors are wrapped in F9RuntimeException.
    @Override
    public Collection<ThrottleConfigInfo> getThrottleConfigurations() {
        LOG.info("getThrottleConfigurations()");
        checkMgmtServiceEnabled();
        List<ThrottleConfigInfo> ret = new ArrayList<>();
        Statement stmt = new Statement();
        String bins[] = {"v"};
        stmt.setBinNames(bins);
        stmt.setNamespace("freedom");
        stmt.setSetName("throttleConfigStore");

        try (RecordSet result = aeroClient.getClient().query(new QueryPolicy(), stmt)) {
            while (result.next()) {
                byte[] data = (byte[]) result.getRecord().getValue("v");
                ThrottlePolicyChain throttlePolicyChain = serializer.deserialize(data);
                ret.add(new ThrottleConfigInfo(throttlePolicyChain));
            }
        } catch (AerospikeException e) {
            throw new F9RuntimeException(e);
        }
        return LOG.infoExit("getThrottleConfigurations returns '<>'", ret);
    }

    /**
     * Add throttling configuration for the particular resource or domain.
     */
    @Override
    public ThrottleConfigInfo addThrottleConfigInfo(ThrottleConfigInfo throttleConfigInfo) {
        LOG.info("addThrottleConfigInfo(throttleConfigInfo='<>')", throttleConfigInfo);
        checkMgmtServiceEnabled();
        // The store key is derived from the config itself and must pass isValidThrottlingKey
        // before the store is read.
        String throttleKey = ThrottleUtils.getThrottleKey(throttleConfigInfo);
        Preconditions.checkState(ThrottleUtils.isValidThrottlingKey(throttleKey),
                "Invalid throttling configuration: {}", ThrottleUtils.getThrottleSetup(throttleConfigInfo));

        // A policy already under this key rejects the add; updateThrottleConfigInfo is the path
        // for changing an existing one.
        ThrottlePolicyChain oldPolicy = (ThrottlePolicyChain) throttleConfigStore.get(throttleKey);
        if (oldPolicy != null) {
            throw new F9RuntimeException("Policy for specified throttling setup "
                    + ThrottleUtils.getThrottleSetup(throttleConfigInfo) + " is already exist.");
        }

        // verify runs only after the key and duplicate checks, so an invalid config for an
        // existing key is reported as a duplicate.
        ThrottleUtils.verify(throttleConfigInfo);

        // The id is set to the derived key before conversion, so the returned info carries the key
        // that the update and delete calls expect.
        throttleConfigInfo.setId(throttleKey);
        ThrottlePolicyChain throttlePolicyChain = ThrottleUtils.convert(throttleConfigInfo);
        throttleConfigStore.put(throttleKey, throttlePolicyChain);
        return LOG.infoExit("addThrottleConfigInfo returns '<>'", throttleConfigInfo);
    }

    /**
     * Update throttling configuration for the particular resource or domain.
     */
    @Override
    public ThrottleConfigInfo updateThrottleConfigInfo(String key, ThrottleConfigInfo throttleConfigInfo) {
        LOG.info("updateThrottleConfigInfo(key='<>', throttleConfigInfo='<>')", key, throttleConfigInfo);
        checkMgmtServiceEnabled();
        // The key comes from the caller and must be valid and already present; the id inside
        // throttleConfigInfo is overwritten with it, so the body cannot move a policy to another
        // key.
        Preconditions.checkNotNull(key, "Throttling resource id: %s must be specified", key);
        Preconditions.checkState(ThrottleUtils.isValidThrottlingKey(key), "Invalid throttling resource id: %s", key);

        ThrottlePolicyChain oldPolicy = (ThrottlePolicyChain) throttleConfigStore.get(key);
        if (oldPolicy == null) {
            throw new F9RuntimeException("There is no throttling policy for for given id:" + key);
        }

        ThrottleUtils.verify(throttleConfigInfo);

        throttleConfigInfo.setId(key);
        ThrottlePolicyChain throttlePolicyChain = ThrottleUtils.convert(throttleConfigInfo);
        throttleConfigStore.put(key, throttlePolicyChain);
        return LOG.infoExit("updateThrottleConfigInfo returns '<>'", throttleConfigInfo);
    }

    /**
     * Remove throttling policy for given resource or domain.
     */
    @Override
    public void deleteThrottleConfigInfo(String key) {
        LOG.info("deleteThrottleConfigInfo(key='<>')", key);
        checkMgmtServiceEnabled();
        // Same key checks as update; a missing policy raises F9RuntimeException instead of
        // silently doing nothing.
        Preconditions.checkNotNull(key, "Throttling resource id: %s must be specified", key);
        Preconditions.checkState(ThrottleUtils.isValidThrottlingKey(key), "Invalid throttling resource id: %s", key);

        ThrottlePolicyChain oldPolicy = (ThrottlePolicyChain) throttleConfigStore.get(key);
        if (oldPolicy == null) {
            throw new F9RuntimeException("There is no throttling policy for given id:" + key);
        }
        throttleConfigStore.remove(key);
    }

    /**
     * Not implemented; always throws.
     */
    @Override
    public Collection<ThrottleServiceInfo> getThrottledServices() {
        LOG.info("getThrottledServices()");
        throw new F9RuntimeException("API isn't implemented yet.");
    }

    // Scans every statConfigStore record in statNamespace and decodes each "v" bin into a
    // MetricConfig, dropping null results and logging and skipping records that fail to decode.
    // Uses the same retry rule as getAllDomainUsers: at most three attempts for result codes 1, 9
    // and 14, then null.
    @Override
    public List<MetricConfig> getAllMetric(String farmId) {
        LOG.info("getAllMetric(farmId='<>')", farmId);
        checkMgmtServiceEnabled();
        ExecutionContext.put(CUR_FARM_ID, farmId);
        List<MetricConfig> configs = new ArrayList<>();
        String namespace = statNamespace;
        String setName = "statConfigStore";
        int iteration = 0;
        int maxRetries = 3;
        while (true) {
            try {
                Statement stmt = new Statement();
                stmt.setNamespace(namespace);
                stmt.setSetName("statConfigStore");
                String bins[] = {"v"};
                stmt.setBinNames(bins);
                QueryPolicy queryPolicy = new QueryPolicy();
                RecordSet rs = aeroClient.getClient().query(queryPolicy, stmt);
                try {
                    while (rs.next()) {
                        try {
                            Record record = rs.getRecord();
                            byte[] data = (byte[]) record.getValue("v");
                            MetricConfig config = serializer.deserialize(data);
                            if (config != null) {
                                configs.add(config);
                            }
                        } catch (Exception e) {
                            LOG.catching(e);
                        }
                    }
                    return LOG.infoExit("getAllMetric returns '<>'", configs);
                } finally {
                    rs.close();
                }
            } catch (AerospikeException ae) {
                switch (ae.getResultCode()) {
                    case 1:
                    case 9:
                    case 14:
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Retrying due to aerospike errorcode: " + ae.getResultCode());
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        if (++iteration < maxRetries) {
                            continue;
                        } else {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("null-after maxRetries: " + maxRetries);
                            }
                            return LOG.infoExit("getAllMetric returns '<>'", null);
                        }
                    default:
                        throw ae;
                }
            } catch (KryoException ke) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("KryoException " + ke.getMessage());
                }
                throw ke;
            }
        }
    }

    // Sets the farm in ExecutionContext and delegates the lookup to statServiceImpl.
    @Override
    public MetricConfig getMetric(String configKey, String farmId) {
        LOG.info("getMetric(configKey='<>', farmId='<>')", configKey, farmId);
        checkMgmtServiceEnabled();
        ExecutionContext.put(CUR_FARM_ID, farmId);
        return LOG.infoExit("getMetric returns '<>'", statServiceImpl.getMetricConfig(configKey));
    }

    // The path key overwrites the metric name inside metricConfig before the update, so the stored
    // config always matches configKey. A null key or config throws "Invalid input" and updates
    // nothing.
    @Override
    public void setMetric(String configKey, MetricConfig metricConfig, String farmId) {
        LOG.info("setMetric(configKey='<>', metricConfig='<>', farmId='<>')", configKey, metricConfig, farmId);
        checkMgmtServiceEnabled();
        ExecutionContext.put(CUR_FARM_ID, farmId);
        if (configKey != null && metricConfig != null) {
            metricConfig.setMetric(configKey);
            statServiceImpl.updateMetricConfig(metricConfig);
        } else {
            throw new F9RuntimeException("Invalid input");
        }
    }

    @Override
    public void deleteMetric(String configKey, String farmId) {
        LOG.info("deleteMetric(configKey='<>', farmId='<>')", configKey, farmId);
        throw new F9RuntimeException("Not implemented yet.");
    }

    // Builds a time window in minutes since the epoch and scans stat records in it. By default the
    // window is the last 15 minutes: if the current time is 28,000,000 minutes, it runs from
    // 27,999,985 to 28,000,000. Request search beans named "from" and "to" override either end
    // with their values parsed as longs, so a non-numeric value throws NumberFormatException.
    @Override
    public List<StatLite> getStats(String farmId) {
        LOG.info("getStats(farmId='<>')", farmId);
        checkMgmtServiceEnabled();
        ExecutionContext.put(CUR_FARM_ID, farmId);
        Map<String, F9SimpleSearchBean> map = SearchHandler.getSimpleSearchBeanMap();
        long toTimeStamp = TimeUnit.MINUTES.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);//in minutes
        long fromTimeStamp = toTimeStamp - 15;//in minutes//last 15 min
        String serverId = null;
        F9SimpleSearchBean fromBean = map.get("from");
        F9SimpleSearchBean toBean = map.get("to");
        F9SimpleSearchBean serverBean = map.get("serverId");
        F9SimpleSearchBean orgBean = map.get("orgId");
        if (fromBean != null) {
            String value = fromBean.getValue();
            if (value != null) {
                fromTimeStamp = Long.valueOf(value);//in minutes
            }
        }
        if (toBean != null) {
            String value = toBean.getValue();
            if (value != null) {
                toTimeStamp = Long.valueOf(value);//in minutes
            }
        }

        return LOG.infoExit("getStats returns '<>'", getStats(fromTimeStamp, toTimeStamp, null, 0));
    }

    // Range-filtered scan of statStore on the timestamp bin, returning one StatLite per record.
    // Records that fail to convert are logged and skipped.
    private List<StatLite> getStats(long fromTimestamp, long toTimestamp, String serverId, long orgId) {
        LOG.trace("getStats(fromTimestamp='<>', toTimestamp='<>', serverId='<>', orgId='<>')", fromTimestamp, toTimestamp,
                serverId, orgId);
        List<StatLite> stats = new ArrayList<>();
        String namespace = statNamespace;
        String setName = "statStore";
        int iteration = 0;
        int maxRetries = 3;
        while (true) {
            try {
                Statement stmt = new Statement();
                stmt.setNamespace(namespace);
                stmt.setSetName("statStore");
                // Filter.range needs a secondary index on timestamp; when the server reports that
                // it is missing (201 below), the index is created and the query is retried.
                stmt.setFilters(Filter.range("timestamp", fromTimestamp, toTimestamp));// needs a secondary index on timestamp
                String bins[] = {"timestamp", "serverId", "metric", "orgId", "count", "totalDuration", "minDuration", "maxDuration"};
                stmt.setBinNames(bins);
                QueryPolicy queryPolicy = new QueryPolicy();
                RecordSet rs = aeroClient.getClient().query(queryPolicy, stmt);
                try {
                    while (rs.next()) {
                        try {
                            Record record = rs.getRecord();
                            // Count and duration bins are read with getInt; orgId is cast to Long
                            // when the bin is present and left null when it is absent.
                            long timestamp = record.getInt("timestamp");
                            Object orgIdVal = record.getValue("orgId");
                            Long oId = orgIdVal == null ? null : ((Long) orgIdVal);
                            StatLite statLite = new StatLite(timestamp, (String) record.getValue("serverId"),
                                    (String) record.getValue("metric"), oId, null, record.getInt("count"),
                                    record.getInt("totalDuration"), record.getInt("minDuration"),
                                    record.getInt("maxDuration"));
                            stats.add(statLite);
                        } catch (Exception e) {
                            LOG.catching(e);
                        }
                    }
                    return LOG.traceExit("getStats returns '<>'", stats);
                } finally {
                    rs.close();
                }
            } catch (AerospikeException ae) {
                // Unlike the other scans, both the retryable codes and 201 fall through to the
                // shared sleep and counter. For example, a first attempt failing with 201 creates
                // the index, sleeps one second and sets iteration to 1, and the second attempt
                // then runs against the new index. A third failure of either kind returns null.
                switch (ae.getResultCode()) {
                    case 1:
                    case 9:
                    case 14:
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Retrying due to aerospike errorcode: " + ae.getResultCode());
                        }
                        break;
                    case 201:
                        // missing index: create it, then retry
                        createIndex(namespace, "statStore", "timestamp", IndexType.NUMERIC);
                        break;
                    default:
                        throw ae;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                if (++iteration < maxRetries) {
                    continue;
                } else {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("null-after maxRetries: " + maxRetries);
                    }
                    return LOG.traceExit("getStats returns '<>'", null);
                }
            } catch (KryoException ke) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("KryoException " + ke.getMessage());
                }
                throw ke;
            }
        }
    }

    // Looks up the user's current session by name and passes the session's user id, token id and
    // the username to helper.execute for "GET_ALL_USER_CACHE". Without a session it throws "User
    // not logged in at this time" and returns no data.
    @Override
    public List<DataStoreData> getAllUserData(String farmId, String username) {
        LOG.info("getAllUserData(farmId='<>', username='<>')", farmId, username);
        checkMgmtServiceEnabled();
        ExecutionContext.put(CUR_FARM_ID, farmId);

        // Data is available only for a user with a current session; the helper receives that
        // session's user id and token id, and the user name as the key of the stores keyed by it.
        Session session = securityService.getSessionByUsername(username);
        if (session != null) {
            return LOG.infoExit("getAllUserData returns '<>'",
                    helper.execute(null, "GET_ALL_USER_CACHE", session.getUser().getId(), session.getTokenId(), username));
        }

        throw new F9RuntimeException("User not logged in at this time");
    }
}
