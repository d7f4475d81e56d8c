/*
 * Contract for running Query objects: select variants pass rows to an IRowProcessor,
 * singletonSelect maps data through a Function to one value, and insert, update and delete return
 * an SQLResult.
 */
package com.syratec.core.db;

import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.ReadPreference;

import java.sql.Connection;
import java.util.Map;
import java.util.function.Function;

public interface ISQLDataEntity {

	public void select(Query query, Map<String,?>params, IRowProcessor processor);
	/**
	 * Key/value overloads take one named parameter where the other overloads take a parameter map.
	 */
	public void select(Query query, String key, Object value, IRowProcessor processor);
	public void simpleSelect(Query query, IRowProcessor processor);
	public <T> T singletonSelect(Query query, Map<String,?>params, Function<RowData, T> processor);
	public <T> T singletonSelect(Query query, String key, Object value, Function<RowData, T> processor);
	public SQLResult insert(Query query, Map<String, Object>data);
	public SQLResult insert(Query query, Map<String, Object>data,IRowProcessor processor);
	public SQLResult update(Query query, Map<String, Object>data);
	public SQLResult delete(Query query, Map<String, Object>data);
	/**
	 * The execute variants run on a connection the caller supplies, which getConnection obtains by
	 * entity type and read preference.
	 */
	public SQLResult execute(Connection connection, Query query, Map<String, Object>params);
	public void execute(Connection connection, Query query, Map<String, Object>params, IRowProcessor processor);
	public Connection getConnection(EntityType entityType, ReadPreference readPreference);
	
}
