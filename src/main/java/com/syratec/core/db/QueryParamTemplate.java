package com.syratec.core.db;

/**
 * Declares one named parameter of a Query and its java.sql.Types code, which picks the setter used
 * to bind the value.
 */
public class QueryParamTemplate {

	private final String name;
	private final int type;

	public QueryParamTemplate(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return "[name:" + name + " type:" + type + "]";
	}
}
