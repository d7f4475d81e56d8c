/*
 * Hands out ids for named sequences kept as (id, name) rows in one table chosen per instance.
 * getIdFor(name) checks the name's form, finds or creates the IdHolder for that name in nameMap,
 * and asks it for the next id. The package-private three-argument getIdFor reserves a block in the
 * database: in one transaction it locks the row with SELECT ... FOR UPDATE, writes back the
 * current value plus reservedCount (or inserts a new row), commits, and returns the value before
 * the bump. init runs after sqlDataEntity is injected and reads offset and increment through a
 * primary connection.
 */
package com.syratec.core.db.id;

import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.SQLUtil;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.ReadPreference;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

/**
 * ID generator backed by a table of (id, name) rows, one row per named sequence.
 */
public class EntityIdFactory {
    private static final ILogger LOG = Log4jLogger.build(EntityIdFactory.class);
    /**
     * matches() needs the whole name to fit, so only single-digit names such as "7" match; "12" or
     * "order" do not.
     */
    private static final Pattern nameMatchPattern = Pattern.compile("[0-9]");
    private static final int MAX_RETRY_COUNT = 3;
    private static final int RETRY_DELAY_MS = 50;

    /**
     * The table name is formatted into the SQL text, while the sequence name is always bound as a
     * parameter.
     */
    static final String GET_ID_QUERY_TEMPLATE = "SELECT id FROM %s WHERE name = ? FOR UPDATE";
    static final String UPDATE_ID_QUERY_TEMPLATE = "UPDATE %s SET id= ? WHERE name = ?";
    static final String INSERT_ID_QUERY_TEMPLATE = "INSERT INTO %s (id, name) VALUES (?, ?)";

    @Resource(name = "sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;
    private final EntityType entityType;
    private final String tableName;
    private long offset;
    private long increment;
    /**
     * One IdHolder per name, guarded by synchronizing on the map itself.
     */
    HashMap<String, IdHolder> nameMap = new HashMap<>();
    private boolean isCustomer = false;
    private boolean isPartition = false;


    /**
     * isPartition is true for any table not named exactly "id", so checkName then expects
     * single-digit names.
     */
    public EntityIdFactory(EntityType entityType, String tableName) {
        this.entityType = entityType;
        this.tableName = tableName;
        isCustomer = entityType == EntityType.CUSTOMER_DB;
        isPartition = !("id".equals(tableName));
    }

    @PostConstruct
    void init() {
        Connection conn = null;
        try {
            // The connection is closed in finally even when a registry call throws.
            conn = sqlDataEntity.getConnection(entityType, ReadPreference.PRIMARY);
            this.offset = EntityIdFactoryRegistry.getOffset(conn);
            this.increment = EntityIdFactoryRegistry.getIncrement(conn);
        } finally {
            SQLUtil.safelyClose(conn);
        }
    }

    public Long getIdFor(String name) {
        return getIdFor(name, 1L);
    }

    /**
     * A startValue of zero or less becomes 1. It is used only when the holder is first created, so
     * later calls with a different startValue for the same name have no effect.
     */
    public Long getIdFor(String name, long startValue) {
        checkName(name);
        IdHolder item = null;
        // Lookup and insert happen under one lock so that two threads asking for a new name share
        // one IdHolder; getNextId runs outside the lock.
        synchronized (nameMap) {
            item = nameMap.get(name);
            if (item == null) {
                item = new IdHolder(this, name, startValue <= 0 ? 1 : startValue);
                nameMap.put(name, item);
            }
        }
        return item.getNextId();
    }

    /**
     * Reads the current ID for the name from the table and advances the stored value by reservedCount,
     * retrying the transaction a few times on failure.
     */
    Long getIdFor(String name, long startValue, long reservedCount) {
        if (reservedCount == 0L && LOG.isDebugEnabled()) {
            LOG.debug("getIdFor(name=" + name + ", startValue=" + startValue + ", reservedCount=" + reservedCount + ")");
        }
        int retryCount = 0;
        // This allows one attempt plus up to MAX_RETRY_COUNT retries, four in all. Only
        // F9RuntimeException is caught, and tryToGetIdFor wraps every failure in one. An interrupt
        // during the delay restores the flag and ends the loop.
        while (true) {
            try {
                return tryToGetIdFor(name, startValue, reservedCount, retryCount);
            } catch (F9RuntimeException e) {
                if (retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    LOG.error("CustomerDBIdFactory.getIdFor() - trying to restart transaction, attempt " + retryCount);
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        LOG.error("Loop of obtaining ID was interrupted", ex);
                        throw new F9RuntimeException("Loop of obtaining ID was interrupted", ex);
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    private Long tryToGetIdFor(String name, long startValue, long reservedCount, int retryCount) {
        if (reservedCount == 0L && LOG.isDebugEnabled()) {
            LOG.debug("tryToGetIdFor(name=" + name + ", startValue=" + startValue + ", reservedCount=" + reservedCount + ", retryCount=" + retryCount + ") : is called");
        }
        Long id = null;
        boolean txStarted = false;
        Connection conn = null;
        PreparedStatement stmtSelect = null;
        PreparedStatement stmtUpdate = null;
        PreparedStatement stmtInsert = null;
        ResultSet rs = null;
        try {
            conn = sqlDataEntity.getConnection(entityType, ReadPreference.PRIMARY);
            // With autocommit off, the row lock taken by FOR UPDATE is held until commit.
            // txStarted tells the finally block to roll back if anything fails before commit.
            conn.setAutoCommit(false);
            txStarted = true;
            stmtSelect = conn.prepareStatement(String.format(GET_ID_QUERY_TEMPLATE, tableName));
            stmtUpdate = conn.prepareStatement(String.format(UPDATE_ID_QUERY_TEMPLATE, tableName));
            stmtInsert = conn.prepareStatement(String.format(INSERT_ID_QUERY_TEMPLATE, tableName));
            stmtSelect.setString(1, name);
            rs = stmtSelect.executeQuery();
            // For an existing row, the stored value is the base. For a missing row, a new row is
            // inserted with startValue as both the base and the minimum.
            if (rs.next()) {
                id = updateId(stmtUpdate, name, rs.getLong(1), startValue, reservedCount);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("CustomerDBIdFactory: existing entry for " + name + " is not found, using default initial value=" + startValue);
                }
                id = updateId(stmtInsert, name, startValue, startValue, reservedCount);
            }
            conn.commit();
            // This is cleared after commit so the finally block does not roll back committed work.
            txStarted = false;
        } catch (Exception e) {
            LOG.error("Error requesting Id for entity " + tableName, e);
            throw new F9RuntimeException("Error requesting Id for entity " + tableName, e);
        } finally {
            if (txStarted)
                rollback(conn);
            SQLUtil.safelyClose(rs);
            SQLUtil.safelyClose(stmtSelect);
            SQLUtil.safelyClose(stmtUpdate);
            SQLUtil.safelyClose(stmtInsert);
            SQLUtil.safelyClose(conn);
        }
        return id;
    }

    /**
     * The stored value is raised to startValue if it is lower, resultId + reservedCount is written
     * back, and resultId is returned. For example, stored 100 with start 1 and reserved 50 writes
     * 150 and returns 100, so the next call starts from 150. Stored 0 with start 10 and reserved 5
     * writes 15 and returns 10.
     */
    private Long updateId(PreparedStatement stmt, String name, Long id, long startValue, long reservedCount) throws SQLException {

        Long resultId = id;

        // in case our ID is less than minimum ID expected, override this by minimum expected
        if (resultId == null || resultId < startValue) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Value from DB table id=" + resultId + " will be overriden with startValue");
            }
            resultId = startValue;
        }

        long newId = resultId + reservedCount;
        if (LOG.isTraceEnabled()) {
            LOG.trace("inserting/updating DB id=" + newId);
        }

        // The update and insert templates both take id first and name second, so one binding
        // serves both.
        stmt.setLong(1, newId);
        stmt.setString(2, name);
        stmt.executeUpdate();


        return resultId;
    }


    /**
     * A failed rollback is only logged, so the finally block still closes resources and the
     * original exception propagates.
     */
    private void rollback(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException se) {
            LOG.error("Unable to rollback transaction", se);
        }
    }


    /**
     * Logs a warning when the name's form does not fit the factory type: single-digit names are
     * expected only in partition factories, other names only in the global one.
     */
    private void checkName(String name) {
        Matcher nameMatcher = nameMatchPattern.matcher(name);

        if (nameMatcher.matches() != isPartition) {
            LOG.warn("EntityIdFactoryRegistry: object name validation failed for `" + name + "`: FactoryType=" + (isCustomer ? "customer" : "global") +
                    ", ObjectNameType=" + (isCustomer ? "customer" : "global. Please use factory returned by EntityIdFactoryRegistry.getFactoryForPartition() for generation of IDs for partition local objects, and methods of EntityIdFactoryRegistry class - for global IDs"));
        }
    }

    /**
     * Both values stay zero until init has run.
     */
    long getOffset() {
        return offset;
    }

    long getIncrement() {
        return increment;
    }
}
