/*
 * Caches partition ids by org id, querying the database only for ids not yet held; invalidate
 * drops one entry so the next lookup queries again.
 */
package com.syratec.core.security.service;

import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

public class PartitionIdCache {
	private static final ILogger LOG = Log4jLogger.build(PartitionIdCache.class);

	@Resource
	private ISQLDataEntity sqlDataEntity;

	@Resource(name = "loadPartitionIdByDomainIdQuery")
	private Query loadPartitionIdByDomainIdQuery;

	private final Map<Long, String> domainIdPartitionMap = new ConcurrentHashMap<>();

	public String getPartitionId(Long orgId) {
		// A null load result leaves no map entry, so the query is retried on the next call, and
		// here the null becomes an exception.
		String partitionId = domainIdPartitionMap.computeIfAbsent(orgId, this::loadPartitionIdByDomainId);
		if (partitionId == null) {
			throw new F9RuntimeException("partition id for orgId: " + orgId + " was not found");
		}
		return partitionId;
	}

	public void invalidate(long orgId) {
		domainIdPartitionMap.remove(orgId);
	}

	public String loadPartitionIdByDomainId(Long orgId) {
		// Reached only through direct calls: getPartitionId hands the key to ConcurrentHashMap,
		// which rejects null first.
		if (orgId == null) {
			throw new F9RuntimeException("org id can not be null.");
		}
		try {
			// The numeric column becomes its decimal string, so 42 gives "42"; a null column gives
			// null.
			return sqlDataEntity.singletonSelect(loadPartitionIdByDomainIdQuery, "orgId", orgId, data -> {
				Long partitionId = data.getObject("partitionId", Long.class);
				return partitionId != null ? String.valueOf(partitionId) : null;
			});
		} catch (Exception ex) {
			LOG.catching(ex);
			LOG.warn("Could not retrieve partition if for orgId: {}", orgId);
			return null;
		}
	}
}
