package com.syratec.core.db.data;

/**
 * Availability of one entity's data source. The provider sets it inactive when connections fail
 * and active again once a retry succeeds.
 */
public class EntityStatus {

    private volatile boolean active;

    private volatile boolean removed;

    private String entityName;

    public EntityStatus(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A removed entity's retry task stops.
     */
    public boolean isRemoved() {
        return removed;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public String toString() {
        return "EntityStatus [entityName=" + entityName + ", active=" + active + ", removed=" + removed + "]";
    }
}
