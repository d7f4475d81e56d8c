package com.syratec.core.db;

/**
 * One parameter bound at run time: its 1-based position in the SQL, name, value and
 * java.sql.Types code. Sorted by position so values bind in placeholder order.
 */
class RuntimeQueryParam implements Comparable<RuntimeQueryParam> {

	final int index;
	final String name;
	final Object value;
	final int type;

	RuntimeQueryParam(Integer index, String name, Object value, int type) {
		this.index = index;
		this.name = name;
		this.value = value;
		this.type = type;
	}

	@Override
	public int compareTo(RuntimeQueryParam other) {
		return Integer.compare(index, other.index);
	}
}
