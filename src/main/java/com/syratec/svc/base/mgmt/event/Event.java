/*
 * Holds a mutable description of a change to a resource: its type, the action, its id, and a
 * lazily created list of changed fields with old and new values. getField finds a field by name,
 * and the replication getters use it to read metadata carried in specially named fields. hasHeader
 * decides whether the event is complete enough to be handled.
 */
package com.syratec.svc.base.mgmt.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class Event {

	private String action;
	private String resource;
	private String resourceId;
	private List<Field> updateFields;
	
	public Event() {
	}
	
	public Event(String resource, String action, String resourceId) {
		this.action = action;
		this.resource = resource;
		this.resourceId = resourceId;
	}
	
	public Optional<Field> getField(String fieldName) {
		// A null list gives an empty result, and with duplicate names findAny may return any one
		// of the matches.
		return updateFields == null 
			? Optional.empty() : updateFields.stream().filter(f -> fieldName.equals(f.getFieldName())).findAny();
	}
	
	public void addField(String fieldName, String oldValue, String newValue) {
		addField(new Field(fieldName, oldValue, newValue));
	}
	
	public void addField(Field field) {
		// A field with a null or empty name is dropped without error, so getField can never return
		// it.
		if (field == null || field.getFieldName() == null || field.getFieldName().isEmpty()) {
			return;
		}
		// The list stays null until the first accepted field, and getField and hasUpdateFields
		// both allow for that.
		if (updateFields == null) {
			updateFields = new ArrayList<>();
		}
		updateFields.add(field);
	}
	
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getResource() {
		return resource;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
	public String getResourceId() {
		return resourceId;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	public List<Field> getUpdateFields() {
		return updateFields;
	}
	public boolean hasUpdateFields() {
		return updateFields != null && !updateFields.isEmpty();
	}
	public void setUpdateFields(List<Field> updateFields) {
		this.updateFields = updateFields;
	}
	public boolean hasAction(String action){
		return action != null && this.action != null && action.equals(this.action);
	}
	public boolean hasResource(String resource){
		return resource != null && this.resource != null && resource.equals(this.resource);
	}
	/**
	 * A "config" event needs only an action, while every other resource needs an action, a
	 * resource and a resource id.
	 */
	public boolean hasHeader() {	
		if (resource != null && resource.equals("config"))
			return action != null;
		else
			return action != null && resource != null && resourceId != null;		
	}

	public String getReplicationPosition() {
		return getField("replicationPosition").map(Field::getNewValue).orElse(null);
	}

	public Long getReplicationTimestamp() {
		// A missing field gives null, but a present field whose new value is null or non-numeric
		// throws NumberFormatException.
		return getField("replicationTimestamp").map(f -> Long.parseLong(f.getNewValue())).orElse(null);
	}
	
	@Override
	public String toString() {
		return "Event [action=" + action + ", resource=" + resource + ", resourceId=" + resourceId + ", updateFields="
				+ updateFields + "]";
	}
}
