package com.syratec.core.db;

/**
 * Outcome of an update, insert, delete or execute: the update count the driver reported.
 */
public class SQLResult {

	private final int updateCount;

	public SQLResult(int updateCount) {
		this.updateCount = updateCount;
	}

	@Override
	public String toString() {
		return "SQLResult [updateCount=" + updateCount + "]";
	}
}
