/*
 * Captures a farm update event: the farm id parsed from the resource id, the action, and the old
 * and new version from the version field.
 */
package com.syratec.svc.base.mgmt.event;

public class FarmUpdatedData {

	private final long farmId;
	private final String action;
	private String oldVersion = null;
	private String newVersion = null;

	public FarmUpdatedData(Event event) {		
		this.farmId = Long.parseLong(event.getResourceId());
		this.action = event.getAction();
		
		// Without a version field, both versions stay null.
		Field versionField = event.getField(FieldName.VERSION).orElse(null);
		if (versionField != null) {
			this.oldVersion = versionField.getOldValue();
			this.newVersion = versionField.getNewValue();
		}
	}
	
	public long getFarmId() {
		return farmId;
	}

	public String getAction() {
		return action;
	}

	public String getOldVersion() {
		return oldVersion;
	}

	public String getNewVersion() {
		return newVersion;
	}
}
