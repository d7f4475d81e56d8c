/*
 * Builds an immutable record of a domain moving between farms and core hosts, taken from one
 * update Event. The constructor reads the replication position and timestamp from the event's own
 * fields, parses the resource id as the domain id, and takes the old and new values of the farmId
 * and coreHostId fields as the from and to ids. isFarmMigrated and isCoreHostMigrated compare
 * those pairs, and equals and hashCode cover all seven fields.
 */
package com.syratec.svc.base.mgmt.event;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

public class DomainMigratedData {

	private final String replicationPosition;
	private final Long replicationTimestamp;
	private final long domainId; 
	private final Long migratedFromFarmId;
	private final Long migratedToFarmId;
	private final Long migratedFromCoreHostId;
	private final Long migratedToCoreHostId;

	public DomainMigratedData(Event event) {
		// Yields null when the field is absent or the chosen value is null, otherwise parses it as
		// a long, so a non-numeric value throws NumberFormatException from the constructor; for
		// example, old "3" and new "7" give from 3 and to 7.
		BiFunction<Field, Function<Field, String>, Long> fieldValueGetter = 
				(f, getter) -> (f != null && getter.apply(f) != null) ? Long.parseLong(getter.apply(f)) : null;

		replicationPosition = event.getReplicationPosition();
		replicationTimestamp = event.getReplicationTimestamp();
		// The resource id must be a numeric string, because Long.parseLong throws
		// NumberFormatException on null or non-numeric input.
		domainId = Long.parseLong(event.getResourceId());
		
		// When the event has no farmId field, both farm ids stay null.
		Field farmField = event.getField(FieldName.FARM_ID).orElse(null);
		migratedFromFarmId = fieldValueGetter.apply(farmField, Field::getOldValue);
		migratedToFarmId = fieldValueGetter.apply(farmField, Field::getNewValue);
		
		Field coreHostField = event.getField(FieldName.CORE_HOST_ID).orElse(null);
		migratedFromCoreHostId = fieldValueGetter.apply(coreHostField, Field::getOldValue);
		migratedToCoreHostId = fieldValueGetter.apply(coreHostField, Field::getNewValue);
	}
	
	public boolean isFarmMigrated() {
		// The comparison is null-safe: null and null, or 3 and 3, count as not migrated, while
		// null and 7, or 3 and 7, count as migrated.
		return !Objects.equals(migratedFromFarmId, migratedToFarmId);
	}
	
	public boolean isCoreHostMigrated() {
		return !Objects.equals(migratedFromCoreHostId, migratedToCoreHostId);
	}
	
	public String getReplicationPosition() {
		return replicationPosition;
	}

	public Long getReplicationTimestamp() {
		return replicationTimestamp;
	}
	
	public long getDomainId() {
		return domainId;
	}

	public Long getMigratedFromFarmId() {
		return migratedFromFarmId;
	}

	public Long getMigratedToFarmId() {
		return migratedToFarmId;
	}
	
	public Long getMigratedFromCoreHostId() {
		return migratedFromCoreHostId;
	}

	public Long getMigratedToCoreHostId() {
		return migratedToCoreHostId;
	}

	@Override
	public String toString() {
		return "DomainMigratedData ["
				+ "replicationPosition=" + replicationPosition 
				+ ", replicationTimestamp=" + replicationTimestamp + ", domainId=" + domainId
				+ ", migratedFromFarmId=" + migratedFromFarmId + ", migratedToFarmId=" + migratedToFarmId
				+ ", migratedFromCoreHostId=" + migratedFromCoreHostId + ", migratedToCoreHostId="
				+ migratedToCoreHostId + "]";
	}	

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
	    if (o == null || getClass() != o.getClass()) return false;
	    DomainMigratedData that = (DomainMigratedData) o;
	    // The primitive domainId is compared with ==, and every boxed or String field is compared
	    // with Objects.equals, so null values match each other.
	    return domainId == that.domainId 
	    		&& Objects.equals(replicationPosition, that.replicationPosition)
	    		&& Objects.equals(replicationTimestamp, that.replicationTimestamp)
	    		&& Objects.equals(migratedFromFarmId, that.migratedFromFarmId)
	    		&& Objects.equals(migratedToFarmId, that.migratedToFarmId)
	    		&& Objects.equals(migratedFromCoreHostId, that.migratedFromCoreHostId)
	    		&& Objects.equals(migratedToCoreHostId, that.migratedToCoreHostId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(replicationPosition, replicationTimestamp, domainId, migratedFromFarmId, migratedToFarmId,
				migratedFromCoreHostId, migratedToCoreHostId);
	}
}
