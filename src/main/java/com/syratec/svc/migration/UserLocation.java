package com.syratec.svc.migration;

/**
 * Where a user is now, or where they are asked to go, during a domain migration.
 */
public enum UserLocation {
    /**
     * User is on the primary location.
     */
    ON_PRIMARY,

    /**
     * User is on the backup location.
     */
    ON_BACKUP
}
