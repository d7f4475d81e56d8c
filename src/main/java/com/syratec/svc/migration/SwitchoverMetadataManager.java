/*
 * Keeps one DomainMigrationInfo record per org in a data store, moves it through maintenance
 * states as lifecycle calls arrive, and turns it into SwitchoverMetadata for supervisors. Agents
 * get metadata built from the farm's DomainState instead. The announce, start, cancel, complete
 * and domainMigrated calls each read the record, change its state and timestamps, write or remove
 * it, and then pass the new state to every registered listener. Per-user flags come from
 * UserMigrationStateManager, and the supervisor path can write them when a domain becomes
 * migratable before the user has a state. maintenanceIsStarted and maintenanceIsCanceled expect a
 * record that an earlier call created, while announce and domainMigrated create one when none
 * exists.
 */
package com.syratec.svc.migration;

import com.syratec.core.app.Session;
import com.syratec.core.common.Version;
import com.syratec.core.data.IDataStore;
import com.syratec.core.domainstate.DomainState;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.throttle.concurrency.ConcurrencyLevel;
import com.syratec.core.throttle.concurrency.Synchronize;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.farm.FarmInfoService;
import com.syratec.svc.base.farm.FarmManager;
import com.syratec.svc.base.mgmt.event.DomainMigratedData;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.converter.IdConverter;
import com.syratec.svc.sat.data.Farm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;

public class SwitchoverMetadataManager {

    private static final ILogger LOG = Log4jLogger.build(SwitchoverMetadataManager.class);

    /**
     * Lowest source farm version for which isMigrationFeatureApplicable reports true; a farm below
     * 11.0 gives false.
     */
    private static final Version SUPERVISOR_MIGRATION_MINIMUM_VERSION = new Version("11.0");
    private static final String SYNCHRONIZE_NAMESPACE = "domainMigration";

    @Resource(name = "domainMigrationInfoDataStore")
    private IDataStore domainMigrationInfoDataStore;

    @Resource
    private UserMigrationStateManager userMigrationStateManager;

    @Resource
    private FarmManager farmManager;

    @Resource(name = "farmInfoService")
    private FarmInfoService farmInfoService;

    /**
     * The dependency is optional, so Spring leaves the field as it is when no listener beans
     * exist, and the empty list keeps notify from reaching null.
     */
    @Autowired(required = false)
    private List<IDomainMaintenanceStateListener> domainMaintenanceStateListeners = new ArrayList<>();

    /**
     * Shared result for any org with no stored record, which includes orgs whose record was
     * removed by cancel or completion, so those callers see a COMPLETED domain.
     */
    private static final SwitchoverMetadata DEFAULT_SWITCHOVER_METADATA = new SwitchoverMetadata(
            0, true, MaintenanceState.COMPLETED, 0, 0);

    public SwitchoverMetadata getSwitchoverMetadata(Session session, UserRole userRole) {
        DomainMigrationInfo domainMigrationInfo = (DomainMigrationInfo) domainMigrationInfoDataStore.get(session.getOrgId());
        if (domainMigrationInfo == null) {
            return DEFAULT_SWITCHOVER_METADATA;
        }
        // The actual start wins once maintenanceIsStarted has stamped it; before that the planned
        // start is shown, e.g. actual 0 and planned 5000 gives 5000.
        final long migrationStart = domainMigrationInfo.getMigrationActualStartTimestamp() > 0
                ? domainMigrationInfo.getMigrationActualStartTimestamp()
                : domainMigrationInfo.getMigrationPlannedStartTimestamp();
        // Likewise the actual completion time replaces the maximum completion once
        // maintenanceIsCompleted or a farm-only domainMigrated has set it.
        final long migrationComplete = domainMigrationInfo.getMigrationActualCompleteTimestamp() > 0
                ? domainMigrationInfo.getMigrationActualCompleteTimestamp()
                : domainMigrationInfo.getMigrationCompleteMaxTimestamp();

        boolean isOnPrimary = true;
        MaintenanceState userMaintenanceState = domainMigrationInfo.getMaintenanceState();

        // A migratable user sees READY_FOR_MIGRATION whatever the stored domain state, and their
        // location comes from their own record; canUserOrDomainMigrate has either found or just
        // stored that record before the second lookup below.
        if (canUserOrDomainMigrate(session, userRole)) {
            // Report actual state to a user if he can migrate
            userMaintenanceState = MaintenanceState.READY_FOR_MIGRATION;
            isOnPrimary = userMigrationStateManager.getUserMigrationState(session, userRole)
                    .getCurrentLocation() == UserLocation.ON_PRIMARY;
        } else if (MaintenanceState.READY_FOR_MIGRATION == userMaintenanceState) {
            // Do not report such state to a user if he cannot migrate yet
            userMaintenanceState = MaintenanceState.STARTED;
        }
        SwitchoverMetadata switchoverMetadata = new SwitchoverMetadata();
        switchoverMetadata.setMaintenanceStartTimestamp(migrationStart);
        switchoverMetadata.setMaintenanceFinishTimestamp(migrationComplete);
        switchoverMetadata.setOnPrimary(isOnPrimary);
        switchoverMetadata.setMaintenanceState(userMaintenanceState);
        // The public getTimeToNextStep returns milliseconds, hence the conversion; a deadline
        // already passed gives a negative count, e.g. 30_000 ms ago becomes -30.
        switchoverMetadata.setTimerToNextMaintenanceState(
                TimeUnit.MILLISECONDS.toSeconds(getTimeToNextStep(domainMigrationInfo, userMaintenanceState)));
        LOG.trace("getSwitchoverMetadata orgId: {}, switchoverMetadata: {}", session.getOrgId(), switchoverMetadata);
        return switchoverMetadata;
    }

    /**
     * Milliseconds from now to the next state change for the state the user sees: ANNOUNCED counts
     * to the planned start, STARTED and READY_FOR_MIGRATION to the maximum completion, CANCELED
     * and COMPLETED give 0, and any other state throws.
     */
    public long getTimeToNextStep(DomainMigrationInfo domainMigrationInfo,
                                  MaintenanceState userMaintenanceState) {
        switch (userMaintenanceState) {
            case ANNOUNCED:
                return domainMigrationInfo.getMigrationPlannedStartTimestamp() - System.currentTimeMillis();
            case STARTED:
            case READY_FOR_MIGRATION:
                return domainMigrationInfo.getMigrationCompleteMaxTimestamp() - System.currentTimeMillis();
            case CANCELED:
            case COMPLETED:
                return 0;
            default:
                throw new F9RuntimeException("Unexpected DomainMigrationInfo value: " + domainMigrationInfo);
        }
    }

    /**
     * To be used by agent only. For supervisors - see above.
     */
    public SwitchoverMetadata getAgentSwitchoverMetadata(Session agentSession) {
        long orgId = agentSession.getOrgId();
        DomainState domainState = farmManager.getDomainState(orgId);
        int maintenanceMode;
        // With no known domain state, a fresh DomainState built from the org id and 'I' is used,
        // so the rest of the method never handles null.
        if (domainState == null) {
            // Fall back to a default domain state when none is known
            domainState = new DomainState(IdConverter.convert(orgId), 'I');
        }

        maintenanceMode = domainState.getMaintenanceMode();

        SwitchoverMetadata metadata = new SwitchoverMetadata();
        // 'T' is turned into 'F' before the lookup, so both modes yield whatever state
        // getStateByEvent gives for 'F'.
        if (maintenanceMode == 'T') {
            maintenanceMode = (int) 'F'; // Return Switch to back-up button
        }
        MaintenanceState maintenanceState = MaintenanceState.getStateByEvent(maintenanceMode);
        metadata.setMaintenanceState(maintenanceState);
        // This private overload already returns seconds, unlike the public one used on the
        // supervisor path.
        metadata.setTimerToNextMaintenanceState(getTimeToNextStep(domainState, maintenanceState));

        // Start and finish are filled only while announced or started; in other states they keep
        // what the no-arg SwitchoverMetadata constructor sets. The start shown is the end of the
        // announcement period.
        if (maintenanceState == MaintenanceState.ANNOUNCED || maintenanceState == MaintenanceState.STARTED) {
            metadata.setMaintenanceStartTimestamp(domainState.getAnnouncementEndTime());
            metadata.setMaintenanceFinishTimestamp(getMaintenanceFinishTime(domainState));
        }

        // Location here comes from the farm manager, not from the user migration records used on
        // the supervisor path.
        metadata.setOnPrimary(farmManager.isUserOnPrimary(agentSession));

        return metadata;
    }

    /**
     * Seconds until the next step, measured from the DomainState: the announcement end for
     * ANNOUNCED and the adjusted time from getMaintenanceFinishTime for STARTED and
     * READY_FOR_MIGRATION.
     */
    private long getTimeToNextStep(DomainState domainState, MaintenanceState maintenanceState) {
        switch (maintenanceState) {
            case ANNOUNCED:
                return TimeUnit.MILLISECONDS.toSeconds(domainState.getAnnouncementEndTime() -
                        System.currentTimeMillis());
            case STARTED:
            case READY_FOR_MIGRATION:
                return TimeUnit.MILLISECONDS
                        .toSeconds(getMaintenanceFinishTime(domainState) - System.currentTimeMillis());
            case CANCELED:
            case COMPLETED:
                return 0;
            default:
                throw new F9RuntimeException("Unexpected domain maintenance state value: " + maintenanceState);
        }
    }

    /**
     * Gives 0 for a null domain state or a non-positive end time; Math.max stops the two-minute
     * shift from going negative, e.g. an end of 1_000_000 gives 880_000 while an end of 100_000
     * gives 0.
     */
    public static long getMaintenanceFinishTime(DomainState domainState) {
        long endTime = domainState != null ? domainState.getForcedSwitchoverEndTime() : 0;
        if (endTime > 0) {
            // Finish the timer 2 minutes before the forced switchover end
            endTime -= TimeUnit.MINUTES.toMillis(2);
        }

        return Math.max(endTime, 0L);
    }

    @Synchronize(distributed = false, level = ConcurrencyLevel.ORG, value = SYNCHRONIZE_NAMESPACE)
    public void maintenanceIsAnnounced(long orgId, long announcementDuration, long switchoverMaxDuration) {
        DomainMigrationInfo domainMigrationInfo = (DomainMigrationInfo) domainMigrationInfoDataStore.get(orgId);
        // An existing record is updated in place, so fields this call does not set, such as the
        // migration farm ids, are kept.
        if (domainMigrationInfo == null) {
            domainMigrationInfo = new DomainMigrationInfo();
        }
        domainMigrationInfo.setMaintenanceState(MaintenanceState.ANNOUNCED);
        // Each timestamp reads the clock separately, so they can differ by a few milliseconds;
        // with a 600_000 ms announcement and a 1_800_000 ms switchover, the start is planned 10
        // minutes ahead and completion at most 40 minutes ahead.
        domainMigrationInfo.setMigrationAnnounceTimestamp(System.currentTimeMillis());
        domainMigrationInfo.setMigrationPlannedStartTimestamp(System.currentTimeMillis() + announcementDuration);
        domainMigrationInfo.setMigrationCompleteMaxTimestamp(
                System.currentTimeMillis() + announcementDuration + switchoverMaxDuration);
        domainMigrationInfoDataStore.put(orgId, domainMigrationInfo);
        notify(domainMigrationInfo.getMaintenanceState(), orgId);
        LOG.info("maintenanceIsAnnounced orgId: {}, {}", orgId, domainMigrationInfo);
    }

    @Synchronize(distributed = false, level = ConcurrencyLevel.ORG, value = SYNCHRONIZE_NAMESPACE)
    public void maintenanceIsStarted(long orgId) {
        // Needs a record from an earlier announce or domainMigrated call; without one the state
        // check throws NullPointerException.
        DomainMigrationInfo domainMigrationInfo = (DomainMigrationInfo) domainMigrationInfoDataStore.get(orgId);
        if (MaintenanceState.READY_FOR_MIGRATION != domainMigrationInfo.getMaintenanceState()) {
            // Do not move the domain back from READY_FOR_MIGRATION
            domainMigrationInfo.setMaintenanceState(MaintenanceState.STARTED);
        } else {
            LOG.info("maintenanceIsStarted was called when migration state was {} for domain: {} ",
                    domainMigrationInfo.getMaintenanceState(), orgId);
        }
        // The actual start is stamped in both branches, so a domain already READY_FOR_MIGRATION
        // still gets its real start time, and listeners then receive READY_FOR_MIGRATION again.
        domainMigrationInfo.setMigrationActualStartTimestamp(System.currentTimeMillis());
        domainMigrationInfoDataStore.put(orgId, domainMigrationInfo);
        notify(domainMigrationInfo.getMaintenanceState(), orgId);
        LOG.info("maintenanceIsStarted orgId: {}, {}", orgId, domainMigrationInfo);
    }

    @Synchronize(distributed = false, level = ConcurrencyLevel.ORG, value = SYNCHRONIZE_NAMESPACE)
    public void maintenanceIsCanceled(long orgId) {
        // Like maintenanceIsStarted, this needs an existing record.
        DomainMigrationInfo domainMigrationInfo = (DomainMigrationInfo) domainMigrationInfoDataStore.get(orgId);
        domainMigrationInfo.setMaintenanceState(MaintenanceState.CANCELED);
        domainMigrationInfo.setMigrationCancelTimestamp(System.currentTimeMillis());
        // The record is removed rather than saved as CANCELED, so the cancel state and timestamp
        // reach only listeners and the log, and supervisors afterwards get
        // DEFAULT_SWITCHOVER_METADATA.
        domainMigrationInfoDataStore.remove(orgId);
        notify(domainMigrationInfo.getMaintenanceState(), orgId);
        // Every per-user state of the org is dropped too, so a later migration starts from fresh
        // user flags.
        userMigrationStateManager.removeUsersMigrationState(String.valueOf(orgId));
        LOG.info("maintenanceIsCanceled orgId: {}, {}", orgId, domainMigrationInfo);
    }

    @Synchronize(distributed = false, level = ConcurrencyLevel.ORG, value = SYNCHRONIZE_NAMESPACE)
    public void maintenanceIsCompleted(long orgId) {
        DomainMigrationInfo domainMigrationInfo = (DomainMigrationInfo) domainMigrationInfoDataStore.get(orgId);
        // With no record nothing happens, not even a listener notification.
        if (domainMigrationInfo != null) {
            domainMigrationInfo.setMaintenanceState(MaintenanceState.COMPLETED);
            domainMigrationInfo.setMigrationActualCompleteTimestamp(System.currentTimeMillis());
            notify(domainMigrationInfo.getMaintenanceState(), orgId);
            userMigrationStateManager.removeUsersMigrationState(String.valueOf(orgId));
            // A positive timestamp means domainMigrated has already run, so the record is removed.
            // Otherwise it is stored as COMPLETED, and a later domainMigrated then finds a
            // completed record and does not move it to READY_FOR_MIGRATION.
            if (domainMigrationInfo.getDomainCanMigrateTimestamp() > 0) {
                domainMigrationInfoDataStore.remove(orgId);
                LOG.debug("Maintenance is finished. Removing domainMigrationInfo.");
            } else {
                LOG.debug("maintenanceIsCompleted but DomainCanMigrateTimestamp is 0. Will not remove it for a while.");
                domainMigrationInfoDataStore.put(orgId, domainMigrationInfo);
            }
            LOG.info("maintenanceIsCompleted orgId: {}, {}", orgId, domainMigrationInfo);
        }
    }

    /**
     * Calls listeners one at a time, in list order, on the caller's thread; an exception from one
     * listener ends the loop and reaches the caller.
     */
    private void notify(MaintenanceState maintenanceState, long orgId) {
        domainMaintenanceStateListeners.forEach(domainMaintenanceStateListener ->
                domainMaintenanceStateListener.onDomainMaintenanceStateChanged(maintenanceState, orgId));
    }

    /**
     * Looks only at the stored user flag: no state gives false, and unlike canUserOrDomainMigrate
     * it never falls back to the domain or writes anything.
     */
    public boolean canUserMigrate(Session session, UserRole userRole) {
        UserMigrationState userMigrationState = userMigrationStateManager.getUserMigrationState(session, userRole);
        return userMigrationState != null && userMigrationState.isCanMigrate();
    }

    /**
     * A user whose stored flag is false stays blocked even when the domain can migrate. The domain
     * fallback applies only to users with no state yet.
     */
    public boolean canUserOrDomainMigrate(Session session, UserRole userRole) {
        UserMigrationState userMigrationState = userMigrationStateManager.getUserMigrationState(session, userRole);
        DomainMigrationInfo domainMigrationInfo = (DomainMigrationInfo) domainMigrationInfoDataStore.get(session.getOrgId());
        // User marked as can be migrated
        if (userMigrationState != null && userMigrationState.isCanMigrate()) {
            return true;
        }
        // User is not yet marked but domain can migrate
        if (userMigrationState == null && domainMigrationInfo != null && domainMigrationInfo.canMigrate()) {
            userMigrationStateManager.setUserMigrationState(
                    session, userRole, new UserMigrationState(Optional.empty(), UserLocation.ON_BACKUP, true));
            // So that this method will not need to be called again for the same user
            return true;
        }
        // User may be marked already as cannot migrate
        // or domain info was removed by maintenance complete.
        return false;
    }

    /**
     * Not the negation of canUserMigrate: a user with no stored state gives false from both, and
     * only a stored state with canMigrate false gives true here.
     */
    public boolean checkUserCantMigrate(Session session, UserRole userRole) {
        UserMigrationState userMigrationState = userMigrationStateManager.getUserMigrationState(session, userRole);
        if (userMigrationState == null) {
            return false;
        }
        return !userMigrationState.isCanMigrate();
    }

    /**
     * Stays false unless a record exists, names the source farm, and that farm is found at version
     * 11.0 or later.
     */
    public boolean isMigrationFeatureApplicable(long orgId) {
        boolean isApplicable = false;
        DomainMigrationInfo domainMigrationInfo = (DomainMigrationInfo) domainMigrationInfoDataStore.get(orgId);
        if (domainMigrationInfo != null) {
            Long migratedFromFarmId = domainMigrationInfo.getMigratedFromFarmId();
            if (migratedFromFarmId != null) {
                Farm fromFarm = farmInfoService.getFarm(String.valueOf(migratedFromFarmId));
                if (fromFarm != null) {
                    isApplicable = fromFarm.getVersion().isGreaterOrEquals(SUPERVISOR_MIGRATION_MINIMUM_VERSION);
                }
            }
        }
        LOG.debug("isMigrationFeatureApplicable for org: {} - {}", orgId, isApplicable);
        return isApplicable;
    }

    public boolean isMigratedFromFarmKnown(long orgId) {
        DomainMigrationInfo domainMigrationInfo = (DomainMigrationInfo) domainMigrationInfoDataStore.get(orgId);
        // Unlike isMigrationFeatureApplicable, this skips the farm lookup and version check.
        return domainMigrationInfo != null && domainMigrationInfo.getMigratedFromFarmId() != null;
    }

    @Synchronize(distributed = false, level = ConcurrencyLevel.ORG, value = SYNCHRONIZE_NAMESPACE)
    public void domainMigrated(DomainMigratedData domainMigratedData) {
        long orgId = domainMigratedData.getDomainId();
        DomainMigrationInfo domainMigrationInfo = (DomainMigrationInfo) domainMigrationInfoDataStore.get(orgId);
        if (domainMigrationInfo == null) {
            // The event may arrive with no stored record, so one is created here.
            domainMigrationInfo = new DomainMigrationInfo();
        }

        // A farm-only move is marked COMPLETED at once, which makes isMaintenanceInProgress false
        // below, skips the store write because the completion timestamp is now set, and sends no
        // notification.
        if (isFarmOnly(domainMigratedData)) {
            LOG.debug("Farm only migration has been called for orgId: {}", orgId);
            domainMigrationInfo.setMaintenanceState(MaintenanceState.COMPLETED);
            domainMigrationInfo.setMigrationActualCompleteTimestamp(System.currentTimeMillis());
        }

        // Any state other than COMPLETED and CANCELED counts as in progress and becomes
        // READY_FOR_MIGRATION, which maintenanceIsStarted then keeps.
        boolean isMaintenanceInProgress = MaintenanceState.COMPLETED != domainMigrationInfo.getMaintenanceState()
                && MaintenanceState.CANCELED != domainMigrationInfo.getMaintenanceState();

        if (isMaintenanceInProgress) {
            domainMigrationInfo.setMaintenanceState(MaintenanceState.READY_FOR_MIGRATION);
        } else {
            LOG.info("domainCanMigrate was called when migration state was {} for domain: {} ",
                    domainMigrationInfo.getMaintenanceState(), orgId);
        }

        // Stamped even when maintenance is not in progress; maintenanceIsCompleted takes a
        // positive value as the sign that the record can be removed.
        domainMigrationInfo.setDomainCanMigrateTimestamp(System.currentTimeMillis());
        domainMigrationInfo.setMigratedFromFarmId(domainMigratedData.getMigratedFromFarmId());
        domainMigrationInfo.setMigratedToFarmId(domainMigratedData.getMigratedToFarmId());
        domainMigrationInfo.setMigratedFromCoreHostId(domainMigratedData.getMigratedFromCoreHostId());
        domainMigrationInfo.setMigratedToCoreHostId(domainMigratedData.getMigratedToCoreHostId());

        // Completed migrations are not stored again
        if (domainMigrationInfo.getMigrationActualCompleteTimestamp() == 0) {
            domainMigrationInfoDataStore.put(orgId, domainMigrationInfo);
        }

        if (isMaintenanceInProgress) {
            notify(domainMigrationInfo.getMaintenanceState(), orgId);
        }

        LOG.info("domainMigrated orgId: {}, {}", orgId, domainMigrationInfo);
    }

    /**
     * Same core host on both sides but a different farm; Objects.equals treats two null ids as
     * equal. E.g. host 7 to 7 with farm 1 to 2 is farm-only, while host 7 to 8 is not.
     */
    private boolean isFarmOnly(DomainMigratedData domainMigratedData) {
        return Objects.equals(domainMigratedData.getMigratedFromCoreHostId(), domainMigratedData.getMigratedToCoreHostId())
                && !Objects.equals(domainMigratedData.getMigratedFromFarmId(), domainMigratedData.getMigratedToFarmId());
    }

    /**
     * Applies the same rule to the stored ids, and gives false when the org has no record.
     */
    public boolean isFarmOnly(long orgId) {
        DomainMigrationInfo domainMigrationInfo = (DomainMigrationInfo) domainMigrationInfoDataStore.get(orgId);
        if (domainMigrationInfo != null) {
            return Objects.equals(domainMigrationInfo.getMigratedFromCoreHostId(), domainMigrationInfo.getMigratedToCoreHostId())
                    && !Objects.equals(domainMigrationInfo.getMigratedFromFarmId(), domainMigrationInfo.getMigratedToFarmId());
        }
        return false;
    }

    public void removeDomainMigrationInfo(long orgId) {
        // Removes the record directly, without the @Synchronize annotation, the listener
        // notification or the clearing of user states that the cancel and complete paths do.
        domainMigrationInfoDataStore.remove(orgId);
    }
}
