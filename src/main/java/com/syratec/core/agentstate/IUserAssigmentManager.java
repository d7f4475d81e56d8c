/*
 * Implemented by DefaultUserAssignmentManager, which keeps both maintenance callbacks empty and
 * reads metadata through its data store.
 */
package com.syratec.core.agentstate;

import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.migration.DomainMigrationStateManager;

/**
 * Resolves assignment metadata by role and token; receives domain maintenance events.
 */
public interface IUserAssigmentManager {

	void onDomainStateUpdate(long domainId, int maintenanceMode, DomainMigrationStateManager domainMigrationStateManager, ISecurityService securityService);

	void onMaintenanceRelogin(long domainId, String tokenId, UserRole role);

	/**
	 * The shown implementation builds the store key from the role's VCC name and the token, and
	 * returns null when nothing is stored under it.
	 */
	Metadata getAssigmentMetadata(UserRole role, String tokenId);
}
