/*
 * Tracks each domain's maintenance state and answers whether this farm may manage a domain during
 * and after a migration. States live in domainStateStore under the domain id as a decimal string.
 * An update writes the new maintenance mode only when it differs from the stored one. It can also
 * record announcement settings and save a snapshot of the domain's security metadata, stamped with
 * this farm's id, in a second store. It then informs the user assignment manager and every
 * registered listener. The query methods read those stores back: the snapshot's farm, the farm
 * service's domain-to-farm mapping and the announcement window decide whether this farm manages a
 * domain.
 */
package com.syratec.svc.migration;

import com.syratec.core.agentstate.IUserAssigmentManager;
import com.syratec.core.app.Session;
import com.syratec.core.data.IDataStore;
import com.syratec.core.domainstate.DomainState;
import com.syratec.core.domainstate.IDomainStateListener;
import com.syratec.core.domainstate.OrgMetadata;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.farm.FarmInfoService;
import com.syratec.svc.common.UserRole;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Resource;

/**
 * Provides information about domain state if it is in maintenance mode or not
 * and domain's announcement metadata
 */
public class DomainMigrationStateManager {
    private static final ILogger LOG = Log4jLogger.build(DomainMigrationStateManager.class);

    @Resource
    private IUserAssigmentManager userAssigmentManager;

    @Resource(name = "farmInfoService")
    private FarmInfoService farmInfoService;

    @Resource(name = "domainStateStore")
    private IDataStore domainStateStore;

    @Resource(name = "orgIdMetadataSnapshotDataStore")
    private IDataStore orgIdMetadataSnapshotDataStore;

    /**
     * Listeners are called in registration order after each stored change; a listener added twice
     * is called twice.
     */
    private List<IDomainStateListener> domainStateListeners = new ArrayList<>();

    public DomainMigrationStateManager() {}

    /**
     * Returns null when nothing is stored for the id; the logging call passes the looked-up state
     * through as the result.
     */
    public DomainState getDomainState(long domainId) {
        return LOG.infoUnitary("getDomainState(domainId='<>') returns '<>'", (DomainState)domainStateStore.get(String.valueOf(domainId)), domainId, null);
    }

    /**
     * Update domain state with the given maintenance mode
     * @param domainId
     * @param maintenanceMode
     * @param securityService
     */
    public void updateDomainState(long domainId, int maintenanceMode, ISecurityService securityService) {
        LOG.info("updateDomainState(domainId='<>', maintenanceMode='<>', securityService='<>')", domainId, maintenanceMode, securityService);
        // A null processor means only the maintenance mode is changed; no announcement fields or
        // metadata snapshot are written.
        updateDomainStateHelper(domainId, maintenanceMode, securityService, null);
    }

    /**
     * Update domain state with the given maintenance mode and announcement settings
     * Create metadata snapshot for the domain with the current farm
     */
    public void updateDomainState(long domainId, int maintenanceMode, int announcementSec, int switchoverMaxDurationMin, ISecurityService securityService) {
        LOG.info("updateDomainState(domainId='<>', maintenanceMode='<>', announcementSec='<>', switchoverMaxDurationMin='<>', securityService='<>')",
                domainId, maintenanceMode, announcementSec, switchoverMaxDurationMin, securityService);
        // The processor runs after the mode is set but before the store put, so the announcement
        // fields go out in the same stored state.
        updateDomainStateHelper(domainId, maintenanceMode, securityService, state -> {
            state.setAnnouncementSec(announcementSec);
            state.setSwitchoverMaxDurationMin(switchoverMaxDurationMin);
            // With no metadata for the domain, the state is still stored but no snapshot is saved.
            Metadata metadata = securityService.getMetadata(domainId);
            if (metadata != null) {
                // Stamps the farm this code runs on, so canManageDomainInThisFarm can later
                // compare the domain's pre-maintenance farm; the fetched metadata object itself is
                // changed.
                metadata.setFarmId(farmInfoService.getFarmId());
                // The key uses the state's announcement end time as it stands here; readers
                // rebuild it from the stored state, so they find the snapshot only while that end
                // time is unchanged.
                String key = metaSnapshotKey(state);
                LOG.debug("orgIdMetadataSnapshotDataStore.put: key={}, metadata={}", key, metadata);
                orgIdMetadataSnapshotDataStore.put(key, metadata);
            }
        });
    }

    private void updateDomainStateHelper(long domainId, int maintenanceMode, ISecurityService securityService, Consumer<DomainState> processor) {
        LOG.debug("updateDomainStateHelper(domainId='<>', maintenanceMode='<>', securityService='<>', processor='<>')",
                domainId, maintenanceMode, securityService, processor);

        DomainState state = getDomainState(domainId);
        // A domain with no stored state gets a fresh one. An unchanged mode returns early with no
        // write and no notifications, and any new announcement values are dropped. For example,
        // stored mode 1 plus a call with mode 1 and announcementSec 300 changes nothing.
        if (state == null) {
            state = new DomainState(String.valueOf(domainId));
        }
        else if (state.getMaintenanceMode() == maintenanceMode) {
            return;
        }

        state.setMaintenanceMode(maintenanceMode);
        if (processor != null) {
            processor.accept(state);
        }

        LOG.info("updateDomainState domainStateStore put {}", state);
        // The state is stored before the manager and listeners run, so any of them reading through
        // getDomainState sees the new state.
        domainStateStore.put(String.valueOf(domainId), state);

        userAssigmentManager.onDomainStateUpdate(domainId, maintenanceMode, this, securityService);

        for (IDomainStateListener listener : domainStateListeners) {
            listener.onDomainStateChanged(state);
        }
    }

    public Metadata getOldMetadata(long domainId, boolean canUserOrDomainMigrate) {
        LOG.info("getOldMetadata(domainId='<>', canUserOrDomainMigrate='<>')", domainId, canUserOrDomainMigrate);

        DomainState state = getDomainState(domainId);
        // No snapshot is returned when the domain has no state or the caller says migration is not
        // allowed.
        if (state == null || !canUserOrDomainMigrate) {
            return LOG.infoExit("getOldMetadata returns '<>'", (Metadata) null);
        }

        return LOG.infoExit("getOldMetadata returns '<>'", (Metadata) orgIdMetadataSnapshotDataStore.get(metaSnapshotKey(state)));
    }

    public boolean canManageDomainInThisFarm(Long domainId) {
        LOG.info("canManageDomainInThisFarm(domainId='<>')", domainId);

        DomainState state = getDomainState(domainId);
        // Inside an active announcement window, a snapshot whose farm is managed here returns
        // true.
        if (scheduledMaintenance(state)) {
            Metadata metadata = (Metadata) orgIdMetadataSnapshotDataStore.get(metaSnapshotKey(state));
            LOG.trace("metadata={}", metadata);
            Long domainsFarm = metadata == null ? null : metadata.getFarmId();
            if (domainsFarm != null && farmInfoService.isFarmManaged(domainsFarm)) {
                boolean canManage = farmInfoService.isFarmManaged(domainsFarm);
                LOG.trace("canManageDomainInThisFarm:{} inMaintenance. domain's farm before maintenance farm, current farm {}", canManage, domainsFarm, farmInfoService.getFarmId());
                return LOG.infoExit("canManageDomainInThisFarm returns '<>'", canManage);
            }
            //if we get here means domain in maintenance & does not have a domain to farm mapping or does not match current farm
            //if domain is still in announcement time get new farmId
            Long farmId = farmInfoService.getDomainFarm(domainId);
            // Still in the announcement window, but the current mapping points to a farm managed
            // here: returns false because the domain has not yet moved.
            if (farmId != null && farmInfoService.isFarmManaged(farmId)) {
                LOG.trace("canManageDomainInThisFarm:false domain still in announcement time. Will Gain this domain soon.");
                return LOG.infoExit("canManageDomainInThisFarm returns '<>'", false);
            }
        }
        // Outside the announcement window, or with no state, the answer depends only on whether
        // the mapped farm is managed here.
        Long farmId = farmInfoService.getDomainFarm(domainId);
        if (farmId != null && farmInfoService.isFarmManaged(farmId)) {
            LOG.trace("canManageDomainInThisFarm:true farmId match and not inMaintenance");
            return LOG.infoExit("canManageDomainInThisFarm returns '<>'", true);
        }
        return LOG.infoExit("canManageDomainInThisFarm returns '<>'", false);
    }

    public boolean isInMaintenance(long domainId) {
        DomainState state = getDomainState(domainId);
        // A domain with no stored state counts as not in maintenance.
        return LOG.infoUnitary("isInMaintenance(domainId='<>') returns '<>'", (state != null && state.isInMaintenance()), domainId, null);
    }

    public boolean canManageDomain(long domainId, ISecurityService securityService) {
        LOG.info("canManageDomain(domainId='<>', securityService='<>')", domainId, securityService);
        try {
            // The method answers true only once the announcement has expired or completed. Any
            // exception along the way, such as a null org metadata, is logged and yields false.
            if (isMMAnnouncementExpiredOrComplete(domainId)) {
                if (!canManageDomainInThisFarm(domainId)) {
                    // The cached mapping does not point here, so fresh org metadata is fetched.
                    // Farm 7 unmanaged here returns false. Farm 0, or a managed farm, reloads all
                    // mappings and re-checks below.
                    OrgMetadata orgMetadata = securityService.getOrgMetadata(domainId, true);
                    LOG.info("orgMetadata:{} true", orgMetadata);
                    long farmId = orgMetadata.getFarmId();
                    //farmId 0 means no farm mapping found, ignore
                    if (farmId != 0 && !farmInfoService.isFarmManaged(farmId)) {
                        return LOG.infoExit("canManageDomain returns '<>'", false);
                    }
                    farmInfoService.loadAllDomainIdFarmIds(true);
                }
                return LOG.infoExit("canManageDomain returns '<>'", canManageDomainInThisFarm(domainId));
            }
        } catch (Exception e) {
            LOG.catching(e);
        }
        return LOG.infoExit("canManageDomain returns '<>'", false);
    }

    public boolean isMMAnnouncementExpiredOrComplete(Long domainId) {
        LOG.info("isMMAnnouncementExpiredOrComplete(domainId='<>')", domainId);
        // A null id or a domain with no state counts as expired or complete.
        if (domainId == null) {
            return LOG.infoExit("isMMAnnouncementExpiredOrComplete returns '<>'", true);
        }
        DomainState state = getDomainState(domainId);
        if (LOG.isDebugEnabled()) {
            LOG.debug("state: " + state);
        }
        if (state == null) {
            return LOG.infoExit("isMMAnnouncementExpiredOrComplete returns '<>'", true);
        }

        return LOG.infoExit("isMMAnnouncementExpiredOrComplete returns '<>'", state.isMMAnnouncementExpiredOrComplete());
    }

    public boolean isUserOnPrimary(Session session) {
        LOG.info("isUserOnPrimary(session='<>')", session);
        // A null session counts as on primary. Otherwise the user counts as on primary when there
        // is no state or maintenance has not started. An agent assignment for the session token
        // also counts.
        if (session == null) {
            return LOG.infoExit("isUserOnPrimary returns '<>'", true);
        }
        DomainState state = getDomainState(session.getOrgId());
        return LOG.infoExit("isUserOnPrimary returns '<>'", state == null || !state.isMaintenanceStarted() ||
                userAssigmentManager.getAssigmentMetadata(UserRole.AGENT, session.getTokenId()) != null);
    }

    public void addDomainStateListener(IDomainStateListener listener) {
        LOG.info("addDomainStateListener(listener='<>')", listener);
        domainStateListeners.add(listener);
    }

    /**
     * Domain 42 with announcement end time 1000 gives the key "42_1000".
     */
    private static String metaSnapshotKey(DomainState state) {
        LOG.debug("metaSnapshotKey(state='<>')", state);
        return LOG.debugExit("metaSnapshotKey returns '<>'", state.getDomainId() + "_" + state.getAnnouncementEndTime());
    }

    private static boolean scheduledMaintenance(DomainState state) {
        LOG.debug("scheduledMaintenance(state='<>')", state);
        // Compares the end time against the system clock in milliseconds; a state that was never
        // announced never counts as scheduled.
        return LOG.debugExit("scheduledMaintenance returns '<>'", state != null && state.isMaintenaneAnnounced() && System.currentTimeMillis() < state.getAnnouncementEndTime());
    }
}
