package com.syratec.svc.base.mgmt.event;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One changed field of a management event: its name with the value before and after the change.
 */
public class Field {

	private final String fieldName;
	private final String oldValue;
	private final String newValue;

	@JsonCreator
	public Field(@JsonProperty("fieldName") String fieldName, @JsonProperty("oldValue") String oldValue,
			@JsonProperty("newValue") String newValue) {
		this.fieldName = fieldName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	@Override
	public String toString() {
		return "Field [fieldName=" + fieldName + ", oldValue=" + oldValue + ", newValue=" + newValue + "]";
	}
}
