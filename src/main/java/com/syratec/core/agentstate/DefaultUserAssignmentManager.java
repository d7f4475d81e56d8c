/*
 * Looks up assignment metadata for a role and token id through a two-step read of an injected data
 * store, caching the results in memory. The storage key is the role's VCC role name and the token
 * id joined by a dot. The store maps that key to a second key, which in turn maps to the Metadata.
 * The domain-state and maintenance-relogin callbacks do nothing here.
 */
package com.syratec.core.agentstate;

import com.syratec.core.data.IDataStore;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.migration.DomainMigrationStateManager;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

public class DefaultUserAssignmentManager implements IUserAssigmentManager {
	@PostConstruct
	public void init() {
		// accessor stays null until this post-construct step runs, so getAssigmentMetadata depends
		// on it.
		accessor = new Accessor();
	}

	@Override
	public void onDomainStateUpdate(long domainId, int maintenanceMode, DomainMigrationStateManager domainMigrationStateManager, ISecurityService securityService) {
	}

	@Override
	public void onMaintenanceRelogin(long domainId, String tokenId, UserRole role) {
	}

	@Override
	public Metadata getAssigmentMetadata(UserRole role, String tokenId) {
		return accessor.get(getStorageKey(role, tokenId));
	}

	protected static String getStorageKey(UserRole role, String tokenId) {
		return role.vccRoleName() + "." + tokenId;
	}

	protected class Accessor {
		final ConcurrentHashMap<String, Metadata> datas = new ConcurrentHashMap<>();

		Metadata get(String tokenId) {
			String key = (String) assigmentDataStore.get(tokenId);
			if (key != null) {
				// The Metadata is cached per second-level key on its first read, and later reads
				// skip the store; a null result is not cached, because computeIfAbsent stores
				// nothing for null.
				return datas.computeIfAbsent(key, s -> (Metadata)assigmentDataStore.get(key));
			}
			return null;
		}
	}

	private static final ILogger LOG = Log4jLogger.build(DefaultUserAssignmentManager.class);

	@Resource(name = "userAssignmentStore")
	protected IDataStore assigmentDataStore;

	protected Accessor accessor;
}
