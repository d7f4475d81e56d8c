/*
 * Stores one UserMigrationState per session and role in a combo-key data store, with the session's
 * domain id as the first key and the token id joined to the role name as the second. Reads return
 * null for users with no state. setCanMigrate, setUserTargetLocation and setUserCurrentLocation
 * all go through updateUserMigrationState, which reads the state and starts from a default when
 * none exists. It then applies the change and writes the whole object back.
 */
package com.syratec.svc.migration;

import com.syratec.core.app.Session;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.common.UserRole;

import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Resource;

public class UserMigrationStateManager {

    private static final ILogger LOG = Log4jLogger.build(UserMigrationStateManager.class);

    private static final String KEY_DELIMITER = ".";

    @Resource(name = "userMigrationStateDataStore")
    private IComboKeyDataStore userMigrationStateDataStore;

    public UserMigrationState getUserMigrationState(Session session, UserRole userRole) {
        return (UserMigrationState) userMigrationStateDataStore.get(session.getDomainId(), createUserKey(session.getTokenId(), userRole));
    }

    public boolean isTargetLocationPrimary(Session session, UserRole userRole) {
        UserMigrationState userMigrationState = (UserMigrationState) userMigrationStateDataStore.get(session.getDomainId(), createUserKey(session.getTokenId(), userRole));
        LOG.info("UserMigrationState: {}", userMigrationState);
        // True only when a state exists and its target is present and ON_PRIMARY; an empty target
        // or no state gives false.
        return userMigrationState != null && userMigrationState.getTargetLocation().isPresent()
                && UserLocation.ON_PRIMARY == userMigrationState.getTargetLocation().get();
    }

    public void setCanMigrate(Session session, UserRole userRole, boolean canMigrate) {
        LOG.info("setCanMigrate orgId: {}, userId: {}, tokenId: {}, role: {}, canMigrate: {}",
                session.getOrgId(), session.getUser().getId(), session.getTokenId(), userRole, canMigrate);
        updateUserMigrationState(session, userRole,
                userMigrationState -> userMigrationState.setCanMigrate(canMigrate));
    }

    public void setUserTargetLocation(Session session, UserRole userRole, UserLocation userLocation) {
        LOG.info("setUserTargetLocation orgId: {}, userId: {}, tokenId: {}, role: {}, userLocation: {}",
                session.getOrgId(), session.getUser().getId(), session.getTokenId(), userRole, userLocation);
        updateUserMigrationState(session, userRole, userMigrationState ->
                userMigrationState.setTargetLocation(Optional.of(userLocation)));
    }

    public void setUserCurrentLocation(Session session, UserRole userRole, UserLocation userLocation) {
        LOG.info("setUserCurrentLocation orgId: {}, userId: {}, tokenId: {}, role: {}, userMigrationLocation: {}",
                session.getOrgId(), session.getUser().getId(), session.getTokenId(), userRole, userLocation);
        updateUserMigrationState(session, userRole, userMigrationState -> userMigrationState.setCurrentLocation(userLocation));
    }

    /**
     * Replaces the stored state as a whole, unlike the set methods, which change one field of the
     * current or default state.
     */
    public void setUserMigrationState(Session session, UserRole userRole, UserMigrationState userMigrationState) {
        LOG.trace("setUserMigrationState orgId: {}, userId: {}, tokenId: {}, userRole: {}, userMigrationState: {}",
                session.getDomainId(), session.getUser().getId(), session.getTokenId(), userRole, userMigrationState);
        userMigrationStateDataStore.put(session.getDomainId(), createUserKey(session.getTokenId(), userRole), userMigrationState);
    }

    /**
     * Takes the org id as a string, reads every second key stored under it and removes each one.
     */
    public void removeUsersMigrationState(String orgId) {
        LOG.info("removeUsersMigrationState orgId: {}", orgId);
        userMigrationStateDataStore.getAll(orgId).forEach((userRoleKey, value) ->
                userMigrationStateDataStore.remove(orgId, userRoleKey));
    }

    public void updateUserMigrationState(Session session, UserRole userRole, Consumer<UserMigrationState> updateUserMigrationState) {
        LOG.info("updateUserMigrationState orgId: {}, userId: {}, tokenId: {}, userRole: {}, userMigrationState: {}",
                session.getDomainId(), session.getUser().getId(), session.getTokenId(), userRole, updateUserMigrationState);
        String userKey = createUserKey(session.getTokenId(), userRole);
        UserMigrationState userMigrationState = (UserMigrationState) userMigrationStateDataStore.get(session.getDomainId(), userKey);

        // A user with no state gets the same default that canUserOrDomainMigrate stores, so
        // setting only the target location also leaves the user migratable and on backup.
        if (userMigrationState == null) {
            userMigrationState = new UserMigrationState(Optional.empty(), UserLocation.ON_BACKUP, true);
        }
        updateUserMigrationState.accept(userMigrationState);

        userMigrationStateDataStore.put(session.getDomainId(), userKey, userMigrationState);
    }

    /**
     * Token t1 with a role named R gives the key t1.R; because the role is part of the key, one
     * session keeps separate states per role.
     */
    private static String createUserKey(String tokenId, UserRole userRole) {
        return tokenId + KEY_DELIMITER + userRole.name();
    }
}
