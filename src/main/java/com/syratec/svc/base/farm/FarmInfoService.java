package com.syratec.svc.base.farm;

import com.syratec.core.common.Version;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.sat.data.ClusterMember;
import com.syratec.svc.sat.data.Farm;
import com.syratec.svc.sat.data.State;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

/**
 * Identity of this server in the farm topology (farm, data center, cluster, cluster member, as set in the
 * settings), the farms and cluster data read through the named queries, and the domain-to-farm map.
 */
public class FarmInfoService {

    private static final ILogger LOG = Log4jLogger.build(FarmInfoService.class);

    @Resource(name = "sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;

    @Resource(name = "loadAllFarmInfoQuery")
    private Query loadAllFarmInfoQuery;

    @Resource(name = "loadAllDomainIdFarmIdQuery")
    private Query loadAllDomainIdFarmIdQuery;

    @Resource(name = "loadClusterMembersInfoQuery")
    private Query loadClusterMembersInfoQuery;

    @Resource(name = "loadClusterPropertiesBySubsystemQuery")
    private Query loadClusterPropertiesBySubsystemQuery;

    private Long farmId;
    private Long dataCenterId;
    private Long clusterId;
    private Long clusterMemberId;

    /**
     * Domain id to farm id, filled by loadAllDomainIdFarmIds.
     */
    private final Map<Long, Long> domainFarmMap = new ConcurrentHashMap<>();

    public Long getFarmId() {
        return farmId;
    }

    public void setFarmId(Long farmId) {
        this.farmId = farmId;
    }

    public boolean hasFarmId() {
        return farmId != null;
    }

    public Long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(Long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public void setClusterId(Long clusterId) {
        this.clusterId = clusterId;
    }

    public Long getClusterMemberId() {
        return clusterMemberId;
    }

    public void setClusterMemberId(Long clusterMemberId) {
        this.clusterMemberId = clusterMemberId;
    }

    public boolean hasClusterMemberId() {
        return clusterMemberId != null;
    }

    /**
     * A farm is managed here when it is this server's farm. A null farm id is never managed.
     */
    public boolean isFarmManaged(Long farmId) {
        LOG.debug("isFarmManaged(farmId='<>')", farmId);
        return LOG.debugExit("isFarmManaged returns '<>'", farmId != null && farmId.equals(this.farmId));
    }

    public Farm getFarm() {
        LOG.debug("getFarm()");
        return LOG.debugExit("getFarm returns '<>'", getFarm(String.valueOf(farmId)));
    }

    /**
     * Null when no farm with that id is stored.
     */
    public Farm getFarm(String farmId) {
        LOG.debug("getFarm(farmId='<>')", farmId);
        final List<Farm> farms = new ArrayList<>();
        sqlDataEntity.simpleSelect(loadAllFarmInfoQuery, data -> {
            String id = String.valueOf(data.getObject("farmId", Long.class));
            if (id.equals(farmId)) {
                Farm farm = new Farm();
                farm.setId(id);
                farm.setName(data.getString("farmName"));
                farm.setVersion(new Version(data.getString("farmVersion")));
                String state = data.getString("farmState");
                farm.setState(state != null && state.equalsIgnoreCase("enabled") ? State.ENABLED : State.DISABLED);
                farms.add(farm);
            }
        });
        return LOG.debugExit("getFarm returns '<>'", farms.isEmpty() ? null : farms.get(0));
    }

    /**
     * Reads the domain-to-farm map when forced or while it is empty; the new rows replace the old map.
     */
    public void loadAllDomainIdFarmIds(boolean force) {
        LOG.debug("loadAllDomainIdFarmIds(force='<>')", force);
        if (!force && !domainFarmMap.isEmpty()) {
            return;
        }
        final Map<Long, Long> loaded = new HashMap<>();
        sqlDataEntity.simpleSelect(loadAllDomainIdFarmIdQuery, data -> {
            Long domainId = data.getLongObject("domainId");
            Long domainFarmId = data.getLongObject("farmId");
            if (domainId != null && domainFarmId != null) {
                loaded.put(domainId, domainFarmId);
            }
        });
        domainFarmMap.keySet().retainAll(loaded.keySet());
        domainFarmMap.putAll(loaded);
        LOG.debug("loadAllDomainIdFarmIds loaded {} domains", loaded.size());
    }

    /**
     * The farm the domain is assigned to, or null when it has none.
     */
    public Long getDomainFarm(Long domainId) {
        LOG.debug("getDomainFarm(domainId='<>')", domainId);
        loadAllDomainIdFarmIds(false);
        return LOG.debugExit("getDomainFarm returns '<>'", domainId == null ? null : domainFarmMap.get(domainId));
    }

    public Collection<ClusterMember> getClusterMembers(Long clusterId) {
        LOG.debug("getClusterMembers(clusterId='<>')", clusterId);
        final List<ClusterMember> members = new ArrayList<>();
        sqlDataEntity.select(loadClusterMembersInfoQuery, ImmutableMap.of("clusterId", clusterId),
                data -> members.add(new ClusterMember(data.getString("host"), data.getInt("port"),
                        data.getString("state"), data.getLongObject("dataCenterId"))));
        return LOG.debugExit("getClusterMembers returns '<>'", members);
    }

    /**
     * The properties of the given cluster for one subsystem, by name.
     */
    public Map<String, String> loadClusterProperties(Long clusterId, String subsystem) {
        LOG.debug("loadClusterProperties(clusterId='<>', subsystem='<>')", clusterId, subsystem);
        final Map<String, String> properties = new HashMap<>();
        if (clusterId == null || subsystem == null) {
            return LOG.debugExit("loadClusterProperties returns '<>'", properties);
        }
        sqlDataEntity.select(loadClusterPropertiesBySubsystemQuery,
                ImmutableMap.of("clusterId", clusterId, "subsystem", subsystem),
                data -> properties.put(data.getString("name"), data.getString("value")));
        return LOG.debugExit("loadClusterProperties returns '<>'", properties);
    }

    /**
     * A property of this server's cluster; null when the cluster is not set or has no such property.
     */
    public String getClusterProperty(String subsystem, String name) {
        LOG.debug("getClusterProperty(subsystem='<>', name='<>')", subsystem, name);
        return LOG.debugExit("getClusterProperty returns '<>'", loadClusterProperties(clusterId, subsystem).get(name));
    }
}
