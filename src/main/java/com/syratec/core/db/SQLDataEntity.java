/*
 * Runs named queries on JDBC connections from an injected data source provider, passing result
 * rows to caller callbacks and returning update counts. Reads go through select, which may try
 * alternate sources and wait for replication. Writes go through handleUpdate, and execute runs on
 * a connection the caller owns. All three reach executeQuery, which either runs plain SQL or
 * prepares a statement in which each non-empty array parameter is expanded into a list of
 * placeholders. ParamPositionHolder carries the expanded positions from SQL rewriting to parameter
 * binding, and it is cleared after each prepared execution. Timing is logged at a level chosen
 * from the duration and the query's own log level.
 */
package com.syratec.core.db;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.LogLevel;
import com.syratec.core.db.data.ReadPreference;
import com.syratec.core.db.providers.IDataSourceProvider;
import com.syratec.core.db.replication.ReplicationDelayCheckConfig;
import com.syratec.core.db.replication.ReplicationUtils;
import com.syratec.core.excp.DBUnavailableException;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.perflogger.PerformanceLogger;
import com.syratec.core.security.data.UserPrincipal;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements ISQLDataEntity with no instance state except the provider, so every connection is
 * opened and released inside a single call.
 */
@PerformanceLogger(includeCaller = true)
public class SQLDataEntity implements ISQLDataEntity {
	private static final Logger logger = LogManager.getLogger(SQLDataEntity.class.getName());

	private static final String QUERY_LOG_TEMPLATE = "Querying : {} with parameters: {}";

	/**
	 * Its four placeholders are the query name, whether it ran, the last source tried and the
	 * elapsed milliseconds.
	 */
	private static final String QUERY_RESULT_LOG_TEMPLATE = "Querying Finished : {} executed:{} entityType: {} took {}";

	/**
	 * Used by the write path and the caller-connection path, which log only the name and the
	 * duration.
	 */
	public static final String QUERYING_TOOK = "Querying {} took {}";

	/**
	 * Below 100 ms a query can log as low as TRACE; see calculateLogLevel.
	 */
	private static final long TRACE_THRESHOLD_EXECUTION_TIME = TimeUnit.MILLISECONDS.toMillis(100);

	/**
	 * Below 300 ms a query logs at DEBUG, unless its own level is INFO.
	 */
	private static final long DEBUG_THRESHOLD_EXECUTION_TIME = TimeUnit.MILLISECONDS.toMillis(300);

	/**
	 * Below 1000 ms the level is INFO; at or above it the level is WARN.
	 */
	private static final long INFO_THRESHOLD_EXECUTION_TIME = TimeUnit.SECONDS.toMillis(1);

	/**
	 * Set through setDataSourceProvider. Every connection here comes from it, so it must be set
	 * before any query runs.
	 */
	private IDataSourceProvider dataSourceProvider;

	@Override
	public void simpleSelect(Query query, IRowProcessor rowProcessor) {
		select(query, null, rowProcessor);
	}

	@Override
	public <T> T singletonSelect(Query query, String whereParamName,
								 Object whereParamValue, final Function<RowData, T> rowProcessor) {
		Map<String, Object> paramValues = new HashMap<>();
		paramValues.put(whereParamName, whereParamValue);
		return singletonSelect(query, paramValues, rowProcessor);
	}

	@Override
	public <T> T singletonSelect(Query query, Map<String, ?> paramValues, final Function<RowData, T> rowProcessor) {
		// The callback overwrites the reference on each row, so the value from the last row is
		// returned, or null when no row comes back.
		final AtomicReference<T> result = new AtomicReference<>();
		select(query, paramValues, row -> result.set(rowProcessor.apply(row)));
		return result.get();
	}

	@Override
	public void select(Query query, String whereParamName,
						  Object whereParamValue, IRowProcessor rowProcessor) {
		Map<String, Object> paramValues = new HashMap<>();
		paramValues.put(whereParamName, whereParamValue);
		select(query, paramValues, rowProcessor);
	}

	/**
	 * Tries the query's own entity type first, then each alternate source from the
	 * execution-context config, and stops after the first source that executes. A missing
	 * connection or a failed replication wait moves on to the next source. Only the last source
	 * turns these into exceptions.
	 */
	@Override
	public void select(Query query, Map<String, ?> paramValues,
						  IRowProcessor rowProcessor) {
		// Logging comes before checkQuery, so a null query is still logged, at the default level
		// and with a null name, before it is rejected.
		LogLevel logLevel = query != null ? query.getLogLevel() : LogLevel.getDefault();
		String queryName = query == null ? null : query.getName();
		switch (logLevel) {
			case INFO:
				logger.info(QUERY_LOG_TEMPLATE, queryName, paramValues);
				break;
			case DEBUG:
				logger.debug(QUERY_LOG_TEMPLATE, queryName, paramValues);
				break;
			case TRACE:
				logger.trace(QUERY_LOG_TEMPLATE, queryName, paramValues);
				break;
			default:
		}
		// Validated before the loop, so the finally block below can call query.getName() without a
		// null check.
		checkQuery(query);
		// startTime is taken once, so each logged duration adds up across all sources tried so
		// far.
		long duration, startTime = System.currentTimeMillis();
		ReadPreference readPreference = query.getReadPreference();
		// When no config is stored under this key, only the query's entity type is tried and no
		// replication wait happens.
		ReplicationDelayCheckConfig replCheckConfig = (ReplicationDelayCheckConfig)
				ExecutionContext.get("WAIT_FOR_DB_REPLICATION_DELAY_CONFIG");
		List<EntityType> sources = new ArrayList<>();
		sources.add(query.getEntityType());
		if (replCheckConfig != null && replCheckConfig.getAlternateSources() != null) {
			sources.addAll(Arrays.asList(replCheckConfig.getAlternateSources()));
		}
		EntityType entityType = null;
		Connection conn = null;
		int size = sources.size();
		boolean executed = false;
		// The executed flag ends the loop after the first successful run, so later sources are
		// never touched.
		for (int i = 0; i < size && !executed; i++) {
			try {
				entityType = sources.get(i);
				// The last argument asks the provider for INFO-level handling when the query
				// itself logs at INFO.
				conn = getDataSourceProvider().getConnection(entityType, readPreference, this, logLevel == LogLevel.INFO);
				if (conn == null) {
					// Only on the last source does a missing connection become
					// DBUnavailableException. Earlier sources fall through to the next one, and
					// the finally block still runs.
					if (i == size - 1) {
						throw new DBUnavailableException();
					}
					continue;
				}

				// Because of short-circuit order, waitForReplication is called only when a config
				// exists and asks for waiting.
				if (replCheckConfig != null && replCheckConfig.isWaitForReplicationDelay() &&
						!ReplicationUtils.waitForReplication(conn, replCheckConfig)) {
					// Example with two sources and the fail flag set: a failed wait on source 0 is
					// logged and source 1 is tried. A failed wait on source 1 then throws
					// F9RuntimeException.
					if (replCheckConfig.isFailQueryOnReplicationDelay() && i == size - 1) {
						throw logger.throwing(new F9RuntimeException("Failed to wait for database replication delay to be " +
								"caught up. Unable to run query:" + query.getName() + " in entityType:" + entityType));
					}
					logger.info("Unable to waitOnReplicationDelay in entityType:{} trying other configured sources.", entityType);
					continue;
				}
				executeQuery(conn, query, paramValues, rowProcessor, false);
				executed = true;
			} finally {
				// Runs on every iteration, including the continue paths. Each source's connection
				// is closed before the next one is opened, and each attempt logs its own outcome.
				SQLUtil.safelyClose(conn);
				duration = System.currentTimeMillis() - startTime;
				Level level = calculateLogLevel(duration, logLevel);
				logger.log(level, QUERY_RESULT_LOG_TEMPLATE,
						query.getName(), executed, entityType, duration);
			}
		}
	}

	/**
	 * Picks a level from the elapsed milliseconds and the configured level. The configured level
	 * only raises fast queries, and slow ones escalate regardless. Examples: 50 ms with DEBUG
	 * gives DEBUG, 50 ms with TRACE gives TRACE, 250 ms with TRACE gives DEBUG, 250 ms with INFO
	 * gives INFO, 500 ms gives INFO and 1500 ms gives WARN.
	 */
	public static Level calculateLogLevel(long duration, LogLevel level) {
		if (duration < TRACE_THRESHOLD_EXECUTION_TIME) {
			Level result = Level.TRACE;
			// Under 100 ms the configured INFO or DEBUG wins; TRACE or any other value keeps
			// TRACE.
			switch (level) {
				case INFO:
					result = Level.INFO;
					break;
				case DEBUG:
					result = Level.DEBUG;
					break;
				default:
			}
			return result;
		} else if (duration < DEBUG_THRESHOLD_EXECUTION_TIME) {
			Level result = Level.DEBUG;
			if (LogLevel.INFO == level) {
				result = Level.INFO;
			}
			return result;
		} else if (duration < INFO_THRESHOLD_EXECUTION_TIME) {
			return Level.INFO;
		}
		return Level.WARN;
	}

	@Override
	public SQLResult insert(Query query, Map<String, Object> paramValues) {
		return insert(query, paramValues, null);
	}

	/**
	 * A row processor turns on generated-key retrieval. The processor then gets one row per
	 * generated key, followed by the update-count row.
	 */
	@Override
	public SQLResult insert(Query query, Map<String, Object> paramValues, IRowProcessor rowProcessor) {
		return handleUpdate(query, paramValues, rowProcessor, rowProcessor != null);
	}

	/**
	 * Update and delete take the same path as insert, without generated keys or a row processor.
	 */
	@Override
	public SQLResult update(Query query, Map<String, Object> paramValues) {
		return handleUpdate(query, paramValues, null, false);
	}

	@Override
	public SQLResult delete(Query query, Map<String, Object> paramValues) {
		return handleUpdate(query, paramValues, null, false);
	}

	/**
	 * The caller's connection is neither opened nor closed here, though a positive update count
	 * still commits on it inside simple or parameterized.
	 */
	@Override
	public SQLResult execute(Connection conn, Query query, Map<String, Object> paramValues) {
		return executeQuerySafe(conn, query, paramValues, null, false);
	}

	/**
	 * Same as the overload above, but rows go to the processor and the SQLResult is dropped.
	 */
	@Override
	public void execute(Connection conn, Query query, Map<String, Object> paramValues, IRowProcessor rowProcessor) {
		executeQuerySafe(conn, query, paramValues, rowProcessor, false);
	}

	/**
	 * Runs raw SQL on a plain Statement. paramValues is never read, so any values must already be
	 * in the text. Returns null when the connection or the SQL is null, and also when the first
	 * result is a result set.
	 */
	protected SQLResult simple(Connection conn, String executableSQL,
							 Map<String, ?> paramValues, IRowProcessor rowProcessor, boolean returnGeneratedKeys) {
		if (conn == null || executableSQL == null) {
			return null;
		}

		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			// execute returns true when the first result is a result set, and false for an update
			// count or no result.
			boolean result = returnGeneratedKeys
					? stmt.execute(executableSQL, Statement.RETURN_GENERATED_KEYS)
					: stmt.execute(executableSQL);
			if (result && rowProcessor != null) {
				ResultSet rs = null;
				// One RowData wraps each result set and is handed to the processor once per row.
				// getMoreResults returns false once the next result is an update count or nothing,
				// so any result set after an update count is not read.
				do {
					try {
						rs = stmt.getResultSet();
						RowData rowData = new RowData(rs);
						while (rs.next()) {
							rowProcessor.process(rowData);
						}
						if (logger.isTraceEnabled() && !rowData.getResultsForLog().isEmpty()) {
							logger.trace("result: {}", rowData.getResultsForLog());
						}
					} finally {
						SQLUtil.safelyClose(rs);
					}
				} while (stmt.getMoreResults());
			}
			// A statement that produced rows reports no update count, so callers get null instead
			// of an SQLResult.
			if (result) {
				return null;
			}
			if (returnGeneratedKeys && rowProcessor != null) {
				// Each generated-key row gets its own RowData tagged GeneratedKeys, so the
				// processor can tell keys from the update-count row that follows.
				ResultSet keyrs = stmt.getGeneratedKeys();
				if (keyrs != null) {
					while (keyrs.next()) {
						rowProcessor.process(new RowData(keyrs, RowData.ResultType.GeneratedKeys));
					}
				}
			}
			int updateCount = stmt.getUpdateCount();
			// A positive count is committed on this same connection. Zero, or -1 when there is no
			// update count, skips the commit.
			if (updateCount > 0) conn.commit();
			if (rowProcessor != null) {
				// The processor also sees the update count as a final row, even when the count is
				// zero.
				rowProcessor.process(new RowData(updateCount));
			}
			return new SQLResult(updateCount);
		} catch (SQLException e) {
			throw new ISQLException(e);
		} finally {
			SQLUtil.safelyClose(stmt);
		}
	}

	/**
	 * Null and invalid queries share one message. A valid query without an entity type gets its
	 * own message, since connections are chosen by entity type.
	 */
	private void checkQuery(Query query) {
		if (query != null && query.isValid()) {
			if (query.getEntityType() == null) {
				throw new F9RuntimeException("Invalid Query EntityType");
			}
		} else {
			throw new F9RuntimeException("Invalid Query");
		}
	}

	/**
	 * Simple queries ignore paramValues. Parameterized and Procedure queries both bind parameters
	 * through a prepared statement, and any other execution type throws.
	 */
	private SQLResult executeQuery(Connection conn, Query query,
						 Map<String, ?> paramValues, IRowProcessor rowProcessor, boolean returnGeneratedKeys) {
		SQLResult sqlResult = null;
		Query.QueryExecutionType queryExecutionType = query.getExecutionType();
		switch (queryExecutionType) {
			case Simple:
				sqlResult = simple(conn, getExecutableSQL(query),
						paramValues, rowProcessor, returnGeneratedKeys);
				break;
			case Parameterized:
			case Procedure:
				sqlResult = parameterized(conn, query, paramValues, rowProcessor, returnGeneratedKeys);
				break;
			default:
				throw new F9RuntimeException(String.format("Executing of \"%s\" type of query is not implemented",
						queryExecutionType));
		}
		return sqlResult;
	}

	/**
	 * Unlike select and handleUpdate, this neither opens nor closes a connection. It rejects a
	 * null connection up front and logs timing with TRACE as the base level.
	 */
	private SQLResult executeQuerySafe(Connection conn, Query query,
						 Map<String, Object> paramValues, IRowProcessor rowProcessor, boolean returnGeneratedKeys) {
		if (conn == null) {
			throw new F9RuntimeException("No database connection");
		}

		checkQuery(query);

		long startTime = System.currentTimeMillis();
		logger.debug("Querying : {}", query.getName());
		try {
			return executeQuery(conn, query, paramValues, rowProcessor, returnGeneratedKeys);
		} finally {
			long duration = System.currentTimeMillis() - startTime;
			Level level = calculateLogLevel(duration, LogLevel.TRACE);
			logger.log(level, QUERYING_TOOK, query.getName(), duration);
		}
	}

	/**
	 * Used for Simple and Procedure queries: there is no array expansion, only the #-pattern
	 * substitution, which needs a session with a user.
	 */
	private static String getExecutableSQL(Query query) {
		String sql = query.getExecutableSQL();
		if (query.hasPatterns()) {
			sql = replaceLocalObjectPattern(sql, getDomainId(), getPartitionId(), getAccountId());
		}
		return sql;
	}

	/**
	 * Used for Parameterized queries. Array placeholders are expanded first, then #-patterns are
	 * replaced, and the expansion records in ParamPositionHolder the positions that binding reads
	 * later.
	 */
	private static String getExecutableSQL(Query query, Map<String, ?> paramValues) {
		String sql = substituteParams(query, paramValues);
		if (query.hasPatterns()) {
			sql = replaceLocalObjectPattern(sql, getDomainId(), getPartitionId(), getAccountId());
		}
		return sql;
	}

	/**
	 * Rewrites each single ? that stands for a non-empty array parameter into one ? per element.
	 * Example: in "a = ? AND b IN (?) AND c = ?", with b at position 2 holding three values, the
	 * second ? becomes "?,?,?" and ParamPositionHolder records 2 -> 3.
	 */
	private static String substituteParams(final Query query, Map<String, ?> paramValues) {
		if (paramValues == null) {
			return query.getExecutableSQL();
		}

		StringBuilder buf = new StringBuilder(query.getExecutableSQL());
		Map<String, QueryParamTemplate> templates = query.getParamTemplate();
		// offset is the index of the last ? handled and prevArrayParamIndex is its parameter
		// position. Each search therefore counts only the ? marks after the previous array
		// parameter, so array positions must arrive in ascending order.
		int offset = 0;
		int prevArrayParamIndex = 0;

		for (Map.Entry<String, QueryParamTemplate> entry : templates.entrySet()) {
			if (entry == null) {
				continue;
			}
			QueryParamTemplate template = entry.getValue();
			if (template != null && template.getType() == Types.ARRAY) {
				// An array parameter can appear at several positions, and each matching position
				// is expanded.
				for (Map.Entry<Integer, String> e : query.getIndexedParamMap().entrySet()) {
					if (e != null && e.getValue() != null && e.getValue().equals(template.getName())) {
						int position = e.getKey();
						Object obj = paramValues.get(template.getName());
						if (obj != null) {
							// Values of other types leave len at 0, as empty arrays and
							// collections do, so their single ? is kept.
							int len = 0;
							if (obj instanceof int[]) {
								len = ((int[]) obj).length;
							} else if (obj instanceof long[]) {
								len = ((long[]) obj).length;
							} else if (obj instanceof Object[]) {
								len = ((Object[]) obj).length;
							} else if (obj instanceof String[]) {
								len = ((String[]) obj).length;
							} else if (obj instanceof Collection) {
								len = ((Collection) obj).size();
							}

							if (len > 0) {
								// Records the position and element count for adjustedIndex;
								// parameterized clears the holder in its finally block.
								ParamPositionHolder.put(position, len);
								int paramOffset = parameterOffset(buf, offset, position - prevArrayParamIndex);
								prevArrayParamIndex = position;
								offset = replaceWithPlaceHolders(buf, paramOffset, len);
							}
						}
					}
				}
			}
		}
		// When nothing was expanded the unchanged SQL is returned, and binding uses the template
		// positions as they are.
		if (ParamPositionHolder.isEmpty()) {
			return query.getExecutableSQL();
		}
		return buf.toString();
	}

	/**
	 * Moves forward paramIndex question marks past offset and returns the index of the last one
	 * found. Example: in "x=? and y in (?)", from offset 0 with paramIndex 2, the first search
	 * finds the ? at 2 and the second finds the ? at 14. Each search starts at offset + 1, so a ?
	 * at index 0 is never matched.
	 */
	private static int parameterOffset(StringBuilder buf, int offset, int paramIndex) {
		while (paramIndex > 0) {
			offset = buf.indexOf("?", offset + 1);
			paramIndex--;
		}
		return offset;
	}

	/**
	 * Replaces the ? at position with length comma-separated ? marks and returns the index of the
	 * last new one. Example: position 14 and length 3 insert "?,?,?" (5 chars) and return 14 + 5 -
	 * 1 = 18.
	 */
	private static int replaceWithPlaceHolders(StringBuilder buf, int position, int length) {
		String arrayPlaceholder = StringUtils.repeat("?", ",", length);
		buf.replace(position, position + 1, arrayPlaceholder);
		return position + arrayPlaceholder.length() - 1;
	}

	/**
	 * Prepares a Parameterized query from expanded SQL, or a Procedure as a callable. Within one
	 * attempt it retries up to three times when the driver returns a closed statement, and it
	 * makes a second attempt when preparing throws. Other execution types give null. The last
	 * SQLException is rethrown only if no statement was obtained, and a closed statement can still
	 * be returned after all attempts.
	 */
	protected PreparedStatement getPreparedStatement(Connection conn,
											 Query query, Map<String, ?> paramValues, IRowProcessor rowProcessor,
											 boolean returnGeneratedKeys) throws SQLException {
		PreparedStatement pstmt = null;
		SQLException ex = null;
		for (int k = 0; k < 2; k++) {
			try {
				switch (query.getExecutionType()) {
					case Parameterized:
						// Computed once per outer attempt, outside the retry loop, so every retry
						// prepares the same expanded text.
						String executableSQL = getExecutableSQL(query, paramValues);
						for (int i=0; i<3; i++) {
							pstmt = returnGeneratedKeys
									? conn.prepareStatement(executableSQL, Statement.RETURN_GENERATED_KEYS)
									: conn.prepareStatement(executableSQL);
							if (pstmt != null && !pstmt.isClosed()) {
								logger.trace("got VALID PreparedStatement in iteration:" + i);
								break;
							}
							logger.warn("got CLOSED PreparedStatement. Retrying iteration:" + i);
						}
						break;
					case Procedure:
						for (int j = 0; j < 3; j++) {
							// Procedures take SQL without array expansion, so their array
							// parameters are not widened.
							pstmt = conn.prepareCall(getExecutableSQL(query));
							if (pstmt != null && !pstmt.isClosed()) {
								logger.trace("got VALID PreparedStatement in iteration:" + j);
								break;
							}
							logger.warn("got CLOSED PreparedCallableStatement. Retrying iteration:" + j);
						}
						break;
					default:
				}
				if (pstmt != null && !pstmt.isClosed()) {
					return pstmt;
				}
			} catch (SQLException e) {
				ex = e;
			}
		}
		if (pstmt == null && ex != null) {
			throw ex;
		}
		return pstmt;
	}

	/**
	 * Prepares, binds and executes, then handles results exactly as simple does. The finally block
	 * clears ParamPositionHolder so that positions recorded for this statement do not shift the
	 * bindings of the next one.
	 */
	protected SQLResult parameterized(Connection conn, Query query,
							  Map<String, ?> paramValues, IRowProcessor rowProcessor, boolean returnGeneratedKeys) {
		if (conn == null || query == null) {
			return null;
		}
		PreparedStatement pstmt = null;
		try {
			pstmt = getPreparedStatement(conn, query, paramValues, rowProcessor, returnGeneratedKeys);
			// Binding must follow preparation, because preparing filled ParamPositionHolder and
			// adjustedIndex reads it.
			populateParams(pstmt, query, paramValues);
			boolean result = pstmt.execute();
			if (result && rowProcessor != null) {
				ResultSet rs = null;
				do {
					try {
						rs = pstmt.getResultSet();
						RowData rowData = new RowData(rs);
						while (rs.next()) {
							rowProcessor.process(rowData);
						}
						if (logger.isTraceEnabled() && !rowData.getResultsForLog().isEmpty()) {
							logger.trace("result: {}", rowData.getResultsForLog());
						}
					} finally {
						SQLUtil.safelyClose(rs);
					}
				} while (pstmt.getMoreResults());
			}
			if (result) {
				return null;
			}
			if (returnGeneratedKeys && rowProcessor != null) {
				ResultSet keyrs = pstmt.getGeneratedKeys();
				if (keyrs != null) {
					while (keyrs.next()) {
						rowProcessor.process(new RowData(keyrs, RowData.ResultType.GeneratedKeys));
					}
				}
			}

			int updateCount = pstmt.getUpdateCount();
			// Commit and update-count handling match simple: commit only on a positive count, then
			// a final count row.
			if (updateCount > 0) conn.commit();
			if (rowProcessor != null) {
				rowProcessor.process(new RowData(updateCount));
			}
			return new SQLResult(updateCount);
		} catch (SQLException e) {
			throw new ISQLException(e);
		} finally {
			ParamPositionHolder.clear();
			SQLUtil.safelyClose(pstmt);
		}
	}

	/**
	 * Uses one connection for the query's entity type, with no alternate sources and no
	 * replication wait. checkQuery runs before the try, so the finally block never sees a null
	 * query. The connection is closed whatever the outcome.
	 */
	protected SQLResult handleUpdate(Query query,
						 Map<String, Object> paramValues, IRowProcessor rowProcessor, boolean returnGeneratedKeys) {
		checkQuery(query);
		Connection conn = null;
		long start = System.currentTimeMillis();
		try {
			// This overload passes no INFO flag, unlike the one in select.
			conn = getDataSourceProvider().getConnection(query.getEntityType(), query.getReadPreference(), this);
			if (conn == null) {
				throw new DBUnavailableException();
			}
			return executeQuery(conn, query, paramValues, rowProcessor, returnGeneratedKeys);
		} finally {
			SQLUtil.safelyClose(conn);
			long duration = System.currentTimeMillis() - start;
			Level level = calculateLogLevel(duration, LogLevel.TRACE);
			logger.log(level, QUERYING_TOOK, query.getName(), duration);
		}
	}

	/**
	 * Does nothing for queries without parameters. Otherwise every template name must be a key in
	 * paramValues, even if its value is null, and extra keys are ignored. Example: template {id,
	 * name} with values {id} throws, listing [name].
	 */
	private void populateParams(PreparedStatement pstmt, Query query,
								   Map<String, ?> paramValues) throws SQLException {
		if (pstmt == null || query == null) {
			return;
		}

		if (!query.hasParams()) {
			return;
		}

		// A parameterized query given no values fails here, listing every template name.
		if (paramValues == null || paramValues.isEmpty()) {
			throw new ISQLException(("Inconsistent query params. paramTemplate params: " +
					query.getParamTemplate().size() + " ,paramValues params: " +
					"EMPTY" + " , please set missingParamValues: " +
					query.getParamTemplate().keySet()));
		}

		List<String> missingParamValues = new ArrayList<>();
		for (String paramName : query.getParamTemplate().keySet()) {
			if (paramName != null && !paramValues.containsKey(paramName)) {
				missingParamValues.add(paramName);
			}
		}

		if (!missingParamValues.isEmpty()) {
			throw new ISQLException(("Inconsistent query params. paramTemplate params: " +
					query.getParamTemplate().size() + " ,paramValues params: " +
					paramValues.size() + " , please set missingParamValues: " +
					missingParamValues));
		}

		// Built from the indexed map, so a name used at two positions is bound twice.
		List<RuntimeQueryParam> runtimeQueryParams = getRuntimeQueryParam(query, paramValues);

		for (RuntimeQueryParam param : runtimeQueryParams) {
			setValue(pstmt, param);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(pstmt);
		}
	}

	/**
	 * Dispatches on the declared JDBC type, and a type not listed here leaves its position
	 * unbound. Types.NULL binds SQL NULL without reading the value.
	 */
	private void setValue(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		switch (param.type) {
			case Types.BIGINT:
				setBigInt(pstmt, param);
				break;
			case Types.BIT:
				setBit(pstmt, param);
				break;
			case Types.BOOLEAN:
				setBoolean(pstmt, param);
				break;
			case Types.CHAR:
				setChar(pstmt, param);
				break;
			case Types.DATE:
				setDate(pstmt, param);
				break;
			case Types.DECIMAL:
				setDecimal(pstmt, param);
				break;
			case Types.FLOAT:
				setFloat(pstmt, param);
				break;
			case Types.DOUBLE:
				setDouble(pstmt, param);
				break;
			case Types.INTEGER:
				setInteger(pstmt, param);
				break;
			case Types.NUMERIC:
				setNumeric(pstmt, param);
				break;
			case Types.SMALLINT:
				setSmallInt(pstmt, param);
				break;
			case Types.SQLXML:
				setSQLXML(pstmt, param);
				break;
			case Types.TIME:
				setTime(pstmt, param);
				break;
			case Types.TIMESTAMP:
				setTimestamp(pstmt, param);
				break;
			case Types.TINYINT:
				setTinyInt(pstmt, param);
				break;
			case Types.ARRAY:
				setArray(pstmt, param);
				break;
			case Types.VARCHAR:
				setVarchar(pstmt, param);
				break;
			case Types.NULL:
				pstmt.setNull(adjustedIndex(param.index), Types.NULL);
				break;
			default:
		}
	}

	/**
	 * Creates one entry per indexed position, pairing it with the parameter name, its supplied
	 * value (possibly null) and its declared type. The list is then sorted by RuntimeQueryParam's
	 * own ordering.
	 */
	private List<RuntimeQueryParam> getRuntimeQueryParam(Query query, Map<String ,?> paramValues) {
		List<RuntimeQueryParam> runtimeQueryParams = new ArrayList<>();
		for (Map.Entry<Integer, String> entry : query.getIndexedParamMap().entrySet()) {
			if (entry == null) {
				continue;
			}
			String paramName = entry.getValue();
			runtimeQueryParams.add(new RuntimeQueryParam(entry.getKey(), paramName,
					paramValues.get(paramName), query.getParamType(paramName)));
		}
		Collections.sort(runtimeQueryParams);
		return runtimeQueryParams;
	}

	/**
	 * Converts a template position into the JDBC index after array expansion. It adds, for each
	 * expanded array at an earlier position, its extra placeholders (length minus one). Example:
	 * with 2 -> 3 recorded, position 2 stays 2 and position 3 becomes 5. The loop stops at the
	 * first recorded position not below index, so it relies on positions coming in ascending
	 * order.
	 */
	private int adjustedIndex(int index) {
		int baseIndex = index;

		if (ParamPositionHolder.get() != null) {
			for (Map.Entry<Integer, Integer> entry: ParamPositionHolder.get().entrySet()) {
				if(entry.getKey() < index) {
					baseIndex += entry.getValue() - 1;
				} else {
					break;
				}
			}
		}

		return baseIndex;
	}

	/**
	 * Binds each element to consecutive indexes starting at the adjusted index, matching the
	 * "?,?,?" expansion. A java.sql.Array is bound as one parameter. An empty array or collection
	 * keeps its single "?", which binds NULL and so matches no row. Any other value type fails
	 * the call.
	 */
	private void setArray(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			int baseIndex = adjustedIndex(param.index);
			// expand all Collection/Array values found in RuntimeQueryParam.value to baseIndex..baseIndex+arraySize
			if (param.value instanceof Object[]) {
				for (Object value : (Object[]) param.value) {
					pstmt.setObject(baseIndex++, value);
				}
			} else if (param.value instanceof int[]) {
				// Each element is boxed, to Integer here and to Long below, then bound with
				// setObject.
				for (Object value : (int[]) param.value) {
					pstmt.setObject(baseIndex++, value);
				}
			} else if (param.value instanceof long[]) {
				for (Object value : (long[]) param.value) {
					pstmt.setObject(baseIndex++, value);
				}
			} else if (param.value instanceof Iterable) {
				for (Object value : (Iterable<?>) param.value) {
					pstmt.setObject(baseIndex++, value);
				}
			} else if (param.value instanceof Array) {
				pstmt.setArray(adjustedIndex(param.index), (Array) param.value);
			} else {
				throw new F9RuntimeException("param " + param.name + " value is not of expected Array type");
			}
			// The Array check stops this NULL from overwriting a java.sql.Array bound at the same
			// index, since that branch leaves baseIndex unchanged.
			if (baseIndex == adjustedIndex(param.index) && !(param.value instanceof Array)) {
				pstmt.setNull(baseIndex, Types.ARRAY);
			}
		} else {
			// A null value binds one NULL; its ? was never expanded, because substituteParams
			// skips null values.
			pstmt.setNull(adjustedIndex(param.index), Types.ARRAY);
		}
	}

	private void setBigInt(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setLong(adjustedIndex(param.index), SQLUtil.toBigInt(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.BIGINT);
		}
	}

	private void setBit(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setBoolean(adjustedIndex(param.index), SQLUtil.bit2boolean(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.BIT);
		}
	}

	private void setBoolean(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setBoolean(adjustedIndex(param.index), SQLUtil.toBoolean(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.BOOLEAN);
		}
	}

	private void setChar(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			// The value is cast, not converted, so a non-String throws ClassCastException.
			pstmt.setString(adjustedIndex(param.index), (String) param.value);
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.CHAR);
		}
	}

	private void setDate(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setDate(adjustedIndex(param.index), SQLUtil.toDate(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.DATE);
		}
	}

	private void setDecimal(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			// Cast directly to BigDecimal, whereas setNumeric converts through SQLUtil.
			pstmt.setBigDecimal(adjustedIndex(param.index), (BigDecimal) param.value);
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.DECIMAL);
		}
	}

	private void setFloat(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setFloat(adjustedIndex(param.index), SQLUtil.toFloat(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.FLOAT);
		}
	}

	private void setDouble(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setDouble(adjustedIndex(param.index), SQLUtil.toDouble(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.DOUBLE);
		}
	}

	private void setInteger(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setInt(adjustedIndex(param.index), SQLUtil.toInteger(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.INTEGER);
		}
	}

	private void setNumeric(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setBigDecimal(adjustedIndex(param.index), SQLUtil.toBigDecimal(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.NUMERIC);
		}
	}

	private void setSmallInt(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setShort(adjustedIndex(param.index), SQLUtil.toShort(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.SMALLINT);
		}
	}

	private void setSQLXML(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		// Only SQLXML instances are bound. Any other non-null value is bound as NULL instead of
		// failing.
		if (param.value != null && param.value instanceof SQLXML) {
			pstmt.setSQLXML(adjustedIndex(param.index), (SQLXML) param.value);
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.SQLXML);
		}
	}

	private void setTime(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setTime(adjustedIndex(param.index), SQLUtil.toTime(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.TIME);
		}
	}

	private void setTimestamp(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setTimestamp(adjustedIndex(param.index), SQLUtil.toTimestamp(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.TIMESTAMP);
		}
	}

	private void setTinyInt(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			pstmt.setByte(adjustedIndex(param.index), SQLUtil.toTinyInt(param.value));
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.TINYINT);
		}
	}

	private void setVarchar(PreparedStatement pstmt, RuntimeQueryParam param) throws SQLException {
		if (param.value != null) {
			// Cast like setChar, so a non-String value throws ClassCastException.
			pstmt.setString(adjustedIndex(param.index), (String) param.value);
		} else {
			pstmt.setNull(adjustedIndex(param.index), Types.VARCHAR);
		}
	}

	@Override
	public Connection getConnection(EntityType entityType, ReadPreference preference) {
		// Nothing here closes the returned connection; that is left to the caller.
		return getDataSourceProvider().getConnection(entityType, preference, this);
	}

	public IDataSourceProvider getDataSourceProvider() {
		return dataSourceProvider;
	}

	/**
	 * Injected by the container under the name dataSourceProvider.
	 */
	@Resource(name = "dataSourceProvider")
	public void setDataSourceProvider(IDataSourceProvider dataSourceProvider) {
		this.dataSourceProvider = dataSourceProvider;
	}

	/**
	 * Substitutes #-patterns using the current session user's IDs, and throws F9RuntimeException
	 * when there is no session or no user.
	 */
	public static String replaceLocalObjectPattern(String query) {
		return replaceLocalObjectPattern(query, getDomainId(), getPartitionId(), getAccountId());
	}

	/**
	 * Replaces each marker with a numeric ID. Example: with partition 7 and account 12,
	 * "#partition_XXX_orders" becomes "partition_7_orders" and "id = #ACCOUNT_ID" becomes "id =
	 * 12". The lowercase prefix markers differ in case from the uppercase ID markers, so the order
	 * of replacement does not matter between them.
	 */
	private static String replaceLocalObjectPattern(String query, long domainId, long partitionId, long accountId) {
		query = replace(query, "#partition_XXX_", "partition_" + partitionId + "_");
		query = replace(query, "#account_XXX_", "account_" + accountId + "_");
		query = replace(query, "#DOMAIN_ID", String.valueOf(domainId));
		query = replace(query, "#PARTITION_ID", String.valueOf(partitionId));
		query = replace(query, "#ACCOUNT_ID", String.valueOf(accountId));
		return query;
	}

	/**
	 * Each ID getter calls this, so one substitution looks up the session three times.
	 */
	private static UserPrincipal getUserPrincipal() {
		Session session = requireNonNull(SessionHolder.getSession(), "Cannot obtain session");
		return requireNonNull(session.getUser(), "Cannot obtain user principal");
	}

	private static long getDomainId() {
		// A null ID fails with the named message; the partition and account getters below behave
		// the same way.
		return requireNonNull(getUserPrincipal().getOrgId(), "Cannot obtain domain ID");
	}

	private static long getPartitionId() {
		return requireNonNull(getUserPrincipal().getTenantId(), "Cannot obtain partition ID");
	}

	private static long getAccountId() {
		return requireNonNull(getUserPrincipal().getAccountId(), "Cannot obtain account ID");
	}

	/**
	 * Rescans from the start after each replacement, so every occurrence is replaced.
	 */
	private static String replace(String query, String searchFor, String replaceWith) {
		StringBuilder buf = new StringBuilder(query);
		while (true) {
			int p = buf.indexOf(searchFor);
			if (p >= 0) {
				buf.replace(p, p + searchFor.length(), replaceWith);
			} else {
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Throws F9RuntimeException with the given message, not the NullPointerException that
	 * java.util.Objects.requireNonNull would throw.
	 */
	private static <T> T requireNonNull(T object, String msg) {
		if (object == null) {
			throw new F9RuntimeException(msg);
		}
		return object;
	}

}
