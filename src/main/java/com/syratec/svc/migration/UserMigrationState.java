/*
 * Per-user migration record holding an optional target location, the current location and a
 * can-migrate flag; UserMigrationStateManager stores it and changes it field by field.
 */
package com.syratec.svc.migration;

import java.util.Optional;

public class UserMigrationState {

    private Optional<UserLocation> targetLocation;
    private UserLocation currentLocation;
    private boolean canMigrate;

    /**
     * The no-arg constructor leaves currentLocation null and canMigrate false, with an empty
     * target.
     */
    public UserMigrationState() {
        this.targetLocation = Optional.empty();
    }

    public UserMigrationState(Optional<UserLocation> targetLocation, UserLocation currentLocation, boolean canMigrate) {
        this.targetLocation = targetLocation;
        this.currentLocation = currentLocation;
        this.canMigrate = canMigrate;
    }

    public Optional<UserLocation> getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(Optional<UserLocation> targetLocation) {
        this.targetLocation = targetLocation;
    }

    public boolean isCanMigrate() {
        return canMigrate;
    }

    public void setCanMigrate(boolean canMigrate) {
        this.canMigrate = canMigrate;
    }

    public UserLocation getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(UserLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    /**
     * currentLocation is part of neither hashCode nor equals, so two states that differ only in
     * current location compare equal; 1231 and 1237 are the values Boolean.hashCode gives for true
     * and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (canMigrate ? 1231 : 1237);
        result = prime * result + ((targetLocation == null) ? 0 : targetLocation.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UserMigrationState other = (UserMigrationState) obj;
        if (canMigrate != other.canMigrate) {
            return false;
        }
        // A null target is still handled, because the setter accepts a null Optional.
        if (targetLocation == null) {
            if (other.targetLocation != null) {
                return false;
            }
        } else if (!targetLocation.equals(other.targetLocation)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "UserMigrationState [targetLocation=" + targetLocation + ", currentLocation=" + currentLocation
                + ", canMigrate=" + canMigrate + "]";
    }
}
