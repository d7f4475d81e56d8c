/*
 * Receives RowData from ISQLDataEntity queries, for example each selected vcc_config row.
 */
package com.syratec.core.db;

@FunctionalInterface
public interface IRowProcessor {
	public void process(RowData data);
}
