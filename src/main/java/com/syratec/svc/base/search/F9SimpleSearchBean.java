package com.syratec.svc.base.search;

import org.apache.cxf.jaxrs.ext.search.ConditionType;

/**
 * One leaf of a search condition: the property name, its value as text and the comparison.
 */
public class F9SimpleSearchBean {
	private final String name;
	private final String value;
	private final ConditionType type;

	public F9SimpleSearchBean(String name, String value, ConditionType type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public ConditionType getType() {
		return type;
	}
}
