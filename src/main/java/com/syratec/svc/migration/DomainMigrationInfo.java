/*
 * A mutable holder for one domain's migration record: seven long timestamps, four nullable Long
 * farm and core-host ids, and a maintenance state. Every field has a plain getter and setter with
 * no validation or cross-field checks. The only derived value is canMigrate, which looks at the
 * state alone. equals and hashCode both cover all twelve fields, so an instance behaves as a hash
 * key only while none of its fields change.
 */
package com.syratec.svc.migration;

public class DomainMigrationInfo {
    /**
     * The timestamps are primitive longs, so an unset one reads as 0 rather than null. This class
     * fixes no time unit for them.
     */
    private long migrationAnnounceTimestamp;
    private long migrationPlannedStartTimestamp;
    private long migrationActualStartTimestamp;
    private long domainCanMigrateTimestamp;
    private long migrationCancelTimestamp;
    private long migrationActualCompleteTimestamp;
    private long migrationCompleteMaxTimestamp;

    /**
     * The ids are boxed Longs, so null can stand for "not set". equals and hashCode handle null
     * explicitly for each of the four.
     */
    private Long migratedFromFarmId;
    private Long migratedToFarmId;
    private Long migratedFromCoreHostId;
    private Long migratedToCoreHostId;

    /**
     * Null until a state is set; canMigrate returns false in that case.
     */
    private MaintenanceState maintenanceState;

    public long getMigrationAnnounceTimestamp() {
        return migrationAnnounceTimestamp;
    }

    /**
     * Like every setter here, this accepts any value, including negative values or an order that
     * conflicts with the other timestamps.
     */
    public void setMigrationAnnounceTimestamp(long migrationAnnounceTimestamp) {
        this.migrationAnnounceTimestamp = migrationAnnounceTimestamp;
    }

    public long getMigrationPlannedStartTimestamp() {
        return migrationPlannedStartTimestamp;
    }

    public void setMigrationPlannedStartTimestamp(long migrationPlannedStartTimestamp) {
        this.migrationPlannedStartTimestamp = migrationPlannedStartTimestamp;
    }

    public long getMigrationActualStartTimestamp() {
        return migrationActualStartTimestamp;
    }

    public void setMigrationActualStartTimestamp(long migrationActualStartTimestamp) {
        this.migrationActualStartTimestamp = migrationActualStartTimestamp;
    }

    public long getDomainCanMigrateTimestamp() {
        return domainCanMigrateTimestamp;
    }

    public void setDomainCanMigrateTimestamp(long domainCanMigrateTimestamp) {
        this.domainCanMigrateTimestamp = domainCanMigrateTimestamp;
    }

    public long getMigrationCancelTimestamp() {
        return migrationCancelTimestamp;
    }

    public void setMigrationCancelTimestamp(long migrationCancelTimestamp) {
        this.migrationCancelTimestamp = migrationCancelTimestamp;
    }

    public long getMigrationActualCompleteTimestamp() {
        return migrationActualCompleteTimestamp;
    }

    public void setMigrationActualCompleteTimestamp(long migrationActualCompleteTimestamp) {
        this.migrationActualCompleteTimestamp = migrationActualCompleteTimestamp;
    }

    public long getMigrationCompleteMaxTimestamp() {
        return migrationCompleteMaxTimestamp;
    }

    public void setMigrationCompleteMaxTimestamp(long migrationCompleteMaxTimestamp) {
        this.migrationCompleteMaxTimestamp = migrationCompleteMaxTimestamp;
    }

    public Long getMigratedFromFarmId() {
        return migratedFromFarmId;
    }

    /**
     * Passing null clears the id; equals then matches only another instance whose id is also null.
     */
    public void setMigratedFromFarmId(Long migratedFromFarmId) {
        this.migratedFromFarmId = migratedFromFarmId;
    }

    public Long getMigratedToFarmId() {
        return migratedToFarmId;
    }

    public void setMigratedToFarmId(Long migratedToFarmId) {
        this.migratedToFarmId = migratedToFarmId;
    }

    public Long getMigratedFromCoreHostId() {
        return migratedFromCoreHostId;
    }

    public void setMigratedFromCoreHostId(Long migratedFromCoreHostId) {
        this.migratedFromCoreHostId = migratedFromCoreHostId;
    }

    public Long getMigratedToCoreHostId() {
        return migratedToCoreHostId;
    }

    public void setMigratedToCoreHostId(Long migratedToCoreHostId) {
        this.migratedToCoreHostId = migratedToCoreHostId;
    }

    public MaintenanceState getMaintenanceState() {
        return maintenanceState;
    }

    public void setMaintenanceState(MaintenanceState maintenanceState) {
        this.maintenanceState = maintenanceState;
    }

    /**
     * True only for READY_FOR_MIGRATION. A null state, ANNOUNCED, STARTED, CANCELED and COMPLETED
     * all give false. No timestamp is consulted, domainCanMigrateTimestamp included.
     */
    public boolean canMigrate() {
        return maintenanceState == MaintenanceState.READY_FOR_MIGRATION;
    }

    @Override
    public int hashCode() {
        // Starts at 1, then for each field multiplies the running result by 31 and adds that
        // field's hash. The field order therefore affects the value, so it must stay consistent
        // with the fields equals compares.
        final int prime = 31;
        int result = 1;
        // Folds a long into an int by XORing its high and low 32-bit halves, as Long.hashCode
        // does. For example, 0x1_0000_0002 becomes 1 ^ 2 = 3.
        result = prime * result + (int) (domainCanMigrateTimestamp ^ (domainCanMigrateTimestamp >>> 32));
        // A null state contributes 0. Enum hashCode is identity-based, so this value can differ
        // between JVM runs.
        result = prime * result + ((maintenanceState == null) ? 0 : maintenanceState.hashCode());
        result = prime * result + ((migratedFromCoreHostId == null) ? 0 : migratedFromCoreHostId.hashCode());
        result = prime * result + ((migratedFromFarmId == null) ? 0 : migratedFromFarmId.hashCode());
        result = prime * result + ((migratedToCoreHostId == null) ? 0 : migratedToCoreHostId.hashCode());
        result = prime * result + ((migratedToFarmId == null) ? 0 : migratedToFarmId.hashCode());
        result = prime * result + (int) (migrationActualCompleteTimestamp ^ (migrationActualCompleteTimestamp >>> 32));
        result = prime * result + (int) (migrationActualStartTimestamp ^ (migrationActualStartTimestamp >>> 32));
        result = prime * result + (int) (migrationAnnounceTimestamp ^ (migrationAnnounceTimestamp >>> 32));
        result = prime * result + (int) (migrationCancelTimestamp ^ (migrationCancelTimestamp >>> 32));
        result = prime * result + (int) (migrationCompleteMaxTimestamp ^ (migrationCompleteMaxTimestamp >>> 32));
        result = prime * result + (int) (migrationPlannedStartTimestamp ^ (migrationPlannedStartTimestamp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity short-circuit; it also covers comparing an instance with itself while fields
        // are null.
        if (this == obj) return true;
        if (obj == null) return false;
        // Uses getClass rather than instanceof, so an instance of any subclass is never equal to a
        // plain DomainMigrationInfo, which keeps equals symmetric.
        if (getClass() != obj.getClass()) return false;
        DomainMigrationInfo other = (DomainMigrationInfo) obj;
        if (domainCanMigrateTimestamp != other.domainCanMigrateTimestamp) return false;
        // Enum constants are singletons, so == gives the same answer as equals and also handles
        // null on either side.
        if (maintenanceState != other.maintenanceState) return false;
        // Null-aware comparison: both null counts as equal, exactly one null as unequal, and
        // otherwise Long.equals compares the values.
        if (migratedFromCoreHostId == null) {
            if (other.migratedFromCoreHostId != null) return false;
        } else if (!migratedFromCoreHostId.equals(other.migratedFromCoreHostId)) return false;
        if (migratedFromFarmId == null) {
            if (other.migratedFromFarmId != null) return false;
        } else if (!migratedFromFarmId.equals(other.migratedFromFarmId)) return false;
        if (migratedToCoreHostId == null) {
            if (other.migratedToCoreHostId != null) return false;
        } else if (!migratedToCoreHostId.equals(other.migratedToCoreHostId)) return false;
        if (migratedToFarmId == null) {
            if (other.migratedToFarmId != null) return false;
        } else if (!migratedToFarmId.equals(other.migratedToFarmId)) return false;
        if (migrationActualCompleteTimestamp != other.migrationActualCompleteTimestamp) return false;
        if (migrationActualStartTimestamp != other.migrationActualStartTimestamp) return false;
        if (migrationAnnounceTimestamp != other.migrationAnnounceTimestamp) return false;
        if (migrationCancelTimestamp != other.migrationCancelTimestamp) return false;
        if (migrationCompleteMaxTimestamp != other.migrationCompleteMaxTimestamp) return false;
        // The last of the twelve fields is returned directly instead of through another early-exit
        // check.
        return migrationPlannedStartTimestamp == other.migrationPlannedStartTimestamp;
    }

    @Override
	public String toString() {
		// Lists all twelve fields by name; null ids and a null state print as "null".
		return "DomainMigrationInfo [migrationAnnounceTimestamp=" + migrationAnnounceTimestamp
				+ ", migrationPlannedStartTimestamp=" + migrationPlannedStartTimestamp
				+ ", migrationActualStartTimestamp=" + migrationActualStartTimestamp + ", domainCanMigrateTimestamp="
				+ domainCanMigrateTimestamp + ", migrationCancelTimestamp=" + migrationCancelTimestamp
				+ ", migrationActualCompleteTimestamp=" + migrationActualCompleteTimestamp
				+ ", migrationCompleteMaxTimestamp=" + migrationCompleteMaxTimestamp + ", migratedFromFarmId="
				+ migratedFromFarmId + ", migratedToFarmId=" + migratedToFarmId + ", migratedFromCoreHostId="
				+ migratedFromCoreHostId + ", migratedToCoreHostId=" + migratedToCoreHostId + ", maintenanceState="
				+ maintenanceState + "]";
	}
    
}
