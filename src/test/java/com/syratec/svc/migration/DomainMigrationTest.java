package com.syratec.svc.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syratec.core.app.OrgContext;
import com.syratec.core.app.Session;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.svc.base.mgmt.event.DomainMigratedData;
import com.syratec.svc.base.mgmt.event.Event;
import com.syratec.svc.base.mgmt.event.FieldName;
import com.syratec.svc.base.rabbitmq.TestSessions;
import com.syratec.svc.common.UserRole;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A domain's maintenance state, its switchover (announced, started, migrated, completed) as a
 * supervisor sees it, and the user's migration state kept along the way.
 */
public class DomainMigrationTest {

    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void load() {
        context = FrameworkTestContext.load("classpath:spring/locks-context.xml");
    }

    @After
    public void clearOrg() {
        OrgContext.clearContext();
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    @Test
    public void switchoverFromAnnouncementToCompletion() {
        SwitchoverMetadataManager switchover = (SwitchoverMetadataManager) context.getBean("switchoverMetadataManager");
        UserMigrationStateManager users = (UserMigrationStateManager) context.getBean("userMigrationStateManager");
        Session session = TestSessions.session("token-43", "supervisor43", 4301L, "43011");
        // the org's state changes run under its org lock, named from the org context the event task sets
        OrgContext.setContext(4301L);

        switchover.maintenanceIsAnnounced(4301L, 600_000, 1_800_000);
        SwitchoverMetadata announced = switchover.getSwitchoverMetadata(session, UserRole.SUPERVISOR);
        assertEquals(MaintenanceState.ANNOUNCED, announced.getMaintenanceState());
        assertTrue(announced.isOnPrimary());
        assertTrue(announced.getTimerToNextMaintenanceState() > 590);

        switchover.maintenanceIsStarted(4301L);
        assertEquals(MaintenanceState.STARTED, switchover.getSwitchoverMetadata(session, UserRole.SUPERVISOR).getMaintenanceState());
        assertFalse(switchover.canUserOrDomainMigrate(session, UserRole.SUPERVISOR));

        // the core host moved: the domain may migrate, and the user is marked as on backup and able to migrate
        switchover.domainMigrated(migrated(4301L, "1", "2", "10", "11"));
        SwitchoverMetadata ready = switchover.getSwitchoverMetadata(session, UserRole.SUPERVISOR);
        assertEquals(MaintenanceState.READY_FOR_MIGRATION, ready.getMaintenanceState());
        assertFalse(ready.isOnPrimary());
        users.setUserCurrentLocation(session, UserRole.SUPERVISOR, UserLocation.ON_PRIMARY);
        assertTrue(switchover.getSwitchoverMetadata(session, UserRole.SUPERVISOR).isOnPrimary());
        assertFalse(switchover.checkUserCantMigrate(session, UserRole.SUPERVISOR));

        // completion drops the record and the users' states
        switchover.maintenanceIsCompleted(4301L);
        assertNull(users.getUserMigrationState(session, UserRole.SUPERVISOR));
        SwitchoverMetadata done = switchover.getSwitchoverMetadata(session, UserRole.SUPERVISOR);
        assertEquals(MaintenanceState.COMPLETED, done.getMaintenanceState());
        assertTrue(done.isOnPrimary());
    }

    @Test
    public void farmOnlyMoveIsCompletedAtOnceAndNotKept() {
        SwitchoverMetadataManager switchover = (SwitchoverMetadataManager) context.getBean("switchoverMetadataManager");
        OrgContext.setContext(4302L);
        switchover.domainMigrated(migrated(4302L, "1", "2", "10", "10"));
        assertFalse(switchover.isMigratedFromFarmKnown(4302L));
    }

    @Test
    public void domainStateFollowsTheMaintenanceMode() {
        DomainMigrationStateManager states = (DomainMigrationStateManager) context.getBean("domainMigrationStateManager");
        ISecurityService securityService = (ISecurityService) context.getBean("securityService");
        assertFalse(states.isInMaintenance(4303L));
        assertTrue(states.isMMAnnouncementExpiredOrComplete(4303L));

        states.updateDomainState(4303L, 70, securityService);
        assertEquals(70, states.getDomainState(4303L).getMaintenanceMode());
        // maintenance started: an agent without assignment metadata is not on the primary
        Session agent = TestSessions.session("token-43a", "agent43", 4303L, "43031");
        assertFalse(states.isUserOnPrimary(agent));
        assertTrue(states.isUserOnPrimary(TestSessions.session("token-43b", "agent43b", 4304L, "43041")));
    }

    @Test
    public void announcedDomainIsManagedByTheFarmInItsSnapshot() {
        DomainMigrationStateManager states = (DomainMigrationStateManager) context.getBean("domainMigrationStateManager");
        ISecurityService securityService = (ISecurityService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISecurityService.class}, (proxy, method, args) -> method.getName().equals("getMetadata") ? new Metadata() : null);
        // org 4305 has no farm mapping; the snapshot taken at announcement records this farm (farm.id=1)
        states.updateDomainState(4305L, 37, 600, 30, securityService);
        assertTrue(states.isInMaintenance(4305L));
        assertTrue(states.canManageDomainInThisFarm(4305L));
        assertEquals(Long.valueOf(1L), states.getOldMetadata(4305L, true).getFarmId());
        assertNull(states.getOldMetadata(4305L, false));
        // while the announcement runs the domain is not taken over
        assertFalse(states.canManageDomain(4305L, securityService));
    }

    private static DomainMigratedData migrated(long orgId, String fromFarm, String toFarm, String fromHost, String toHost) {
        Event event = new Event("domain", "migrated", String.valueOf(orgId));
        event.addField(FieldName.FARM_ID, fromFarm, toFarm);
        event.addField(FieldName.CORE_HOST_ID, fromHost, toHost);
        return new DomainMigratedData(event);
    }
}
