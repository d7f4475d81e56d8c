package com.syratec.svc.base.farm;

import com.syratec.core.app.Session;
import com.syratec.core.domainstate.DomainState;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.migration.DomainMigrationStateManager;
import com.syratec.svc.migration.SwitchoverMetadataManager;

import javax.annotation.Resource;

/**
 * Farm-side view of a domain's maintenance state and of where a user is routed during a switchover.
 */
public class FarmManager {

    private static final ILogger LOG = Log4jLogger.build(FarmManager.class);

    @Resource(name = "domainMigrationStateManager")
    private DomainMigrationStateManager domainMigrationStateManager;

    /**
     * Null when no state is stored for the domain.
     */
    public DomainState getDomainState(long domainId) {
        LOG.debug("getDomainState(domainId='<>')", domainId);
        return LOG.debugExit("getDomainState returns '<>'", domainMigrationStateManager.getDomainState(domainId));
    }

    public boolean isUserOnPrimary(Session session) {
        LOG.debug("isUserOnPrimary(session='<>')", session);
        return LOG.debugExit("isUserOnPrimary returns '<>'", domainMigrationStateManager.isUserOnPrimary(session));
    }

    /**
     * A request without a session has no route to update. A service-to-service request (null role) is
     * always routed. A user who is marked as not allowed to migrate yet keeps the current route while
     * the domain is switched over.
     */
    public boolean canUpdateRoute(UserRole role, Session session, SwitchoverMetadataManager switchoverMetadataManager) {
        LOG.debug("canUpdateRoute(role='<>', session='<>', switchoverMetadataManager='<>')", role, session, switchoverMetadataManager);
        if (session == null) {
            return LOG.debugExit("canUpdateRoute returns '<>'", false);
        }
        if (role == null) {
            return LOG.debugExit("canUpdateRoute returns '<>'", true);
        }
        return LOG.debugExit("canUpdateRoute returns '<>'", !switchoverMetadataManager.checkUserCantMigrate(session, role));
    }
}
