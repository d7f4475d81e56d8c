package com.syratec.core.db;

import com.syratec.util.Pair;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps one JDBC result, either a result set or an update count, and turns every SQLException into
 * an ISQLException. Typed column reads can also be recorded in a bounded list so the returned
 * values can be logged later.
 */
public class RowData {

    /**
     * Only DataSet instances record values in the log list. Reads on GeneratedKeys and UpdateCount
     * instances never add entries.
     */
    public static enum ResultType {
        DataSet, GeneratedKeys, UpdateCount
    }

    /**
     * Labels whose values are never recorded. Matching uses exact String equality, so a label read
     * in a different case is recorded. Reads by column index bypass this set entirely.
     */
    private static Set<String> hiddenColumns = new HashSet<String>();
    static {
        hiddenColumns.add("password");
    }

    private ResultSet rs;
    private int updateCount;
    private ResultType type;
    /**
     * Holds (column, value) pairs in read order. The list is never cleared, so it spans every row
     * read through this instance, not just the current one.
     */
    private List<Pair> resultsForLog = new ArrayList<Pair>();
    /**
     * Cap on recorded pairs across all reads of one instance. Once 100 pairs are held, later reads
     * still return their values but are silently not recorded.
     */
    private static int MAX_COUNT_OF_ENTRIES = 100;

    /**
     * Treats the result set as query data, so typed reads are recorded for logging.
     */
    public RowData(final ResultSet rs) {
        this.rs = rs;
        this.type = ResultType.DataSet;
    }

    /**
     * The caller picks the type. Passing GeneratedKeys keeps reads out of the log while still
     * exposing the result set.
     */
    public RowData(final ResultSet rs, final ResultType type) {
        this.rs = rs;
        this.type = type;
    }

    /**
     * Leaves rs null, so only the result-type and update-count methods apply to this instance. The
     * column and cursor methods need an instance built with a result set.
     */
    public RowData(final int updateCount) {
        this.updateCount = updateCount;
        this.type = ResultType.UpdateCount;
    }

    public ResultType getResultType() {
        return type;
    }

    public boolean hasResultSet() {
        return this.rs != null;
    }

    /**
     * Decided by rs alone, not by type. An instance built with a null result set also reports an
     * update count, which is then 0.
     */
    public boolean hasUpdateCount() {
        return this.rs == null;
    }

    /**
     * Always 0 for instances built from a result set, since updateCount is only set by the int
     * constructor.
     */
    public int getUpdateCount() {
        return this.updateCount;
    }

    /**
     * Refers to the last column read from the underlying result set. Any getter here, logged or
     * not, counts as that read, so call this right after the read it checks.
     */
    public boolean wasNull() throws ISQLException {
        try {
            return rs.wasNull();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    /**
     * Records the value when logging applies and passes it through unchanged, so callers can wrap
     * the read in one expression. Index keys skip the hidden-column check. A value read by index
     * is recorded even if it comes from a column listed in hiddenColumns.
     */
    private <T> T saveResult(final int columnIndex, final T result) {
        if (this.type == ResultType.DataSet) {
            if (this.resultsForLog.size() < MAX_COUNT_OF_ENTRIES) {
                this.resultsForLog.add(new Pair(columnIndex, result));
            }
        }

        return result;
    }

    /**
     * Same as the index overload, but a label in hiddenColumns is never recorded. The check is
     * against the label as passed, without trimming or case folding.
     */
    private <T> T saveResult(final String columnName, final T result) {
        if (this.type == ResultType.DataSet) {
            if ((this.resultsForLog.size() < MAX_COUNT_OF_ENTRIES) && !hiddenColumns.contains(columnName)) {
                this.resultsForLog.add(new Pair(columnName, result));
            }
        }

        return result;
    }

    public String getString(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getString(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean getBoolean(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getBoolean(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public byte getByte(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getByte(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public short getShort(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getShort(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public int getInt(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getInt(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public long getLong(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getLong(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Long getLongObject(final int columnIndex) throws ISQLException {
        try {
            // getLong returns 0 for SQL NULL. wasNull must be asked before any other column is
            // read, or it would describe that later read instead.
            long value = rs.getLong(columnIndex);
            // The conditional is typed Long, so the null branch is boxed as null rather than
            // unboxed. A NULL column is therefore recorded and returned as null, not 0.
            return saveResult(columnIndex, rs.wasNull() ? null : value);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public float getFloat(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getFloat(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public double getDouble(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getDouble(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getBigDecimal(columnIndex, scale));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    /**
     * Raw bytes are returned but never recorded in the log list.
     */
    public byte[] getBytes(final int columnIndex) throws ISQLException {
        try {
            return rs.getBytes(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Date getDate(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getDate(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Time getTime(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getTime(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Timestamp getTimestamp(final int columnIndex) throws ISQLException {
        try {
            return saveResult(columnIndex, rs.getTimestamp(columnIndex));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    /**
     * Stream getters are never recorded, because a stream can only be consumed once and recording
     * it would not capture its content.
     */
    public InputStream getAsciiStream(final int columnIndex) throws ISQLException {
        try {
            return rs.getAsciiStream(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public InputStream getBinaryStream(final int columnIndex) throws ISQLException {
        try {
            return rs.getBinaryStream(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public String getString(final String columnLabel) throws ISQLException {
        return getString(columnLabel, false);
    }

    /**
     * When secure is true the value is never recorded, whatever the label. Use this for sensitive
     * columns not named in hiddenColumns. When secure is false, the hiddenColumns check in
     * saveResult still applies.
     */
    public String getString(final String columnLabel, boolean secure) throws ISQLException {
        try {
            if (secure) {
                return rs.getString(columnLabel);
            } else {
                return saveResult(columnLabel, rs.getString(columnLabel));
            }
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean getBoolean(final String columnLabel) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getBoolean(columnLabel));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public byte getByte(final String columnLabel) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getByte(columnLabel));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public short getShort(final String columnLabel) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getShort(columnLabel));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public int getInt(final String columnLabel) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getInt(columnLabel));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Integer getIntObject(final String columnLabel) {
        try {
            // Same NULL handling as getLongObject: wasNull must follow getInt directly, so a SQL
            // NULL becomes null rather than 0.
            int value = rs.getInt(columnLabel);
            return saveResult(columnLabel, rs.wasNull() ? null : value);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public long getLong(final String columnLabel) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getLong(columnLabel));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Long getLongObject(final String columnLabel) throws ISQLException {
        try {
            long value = rs.getLong(columnLabel);
            return saveResult(columnLabel, rs.wasNull() ? null : value);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public float getFloat(final String columnLabel) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getFloat(columnLabel));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public double getDouble(final String columnLabel) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getDouble(columnLabel));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public BigDecimal getBigDecimal(final String columnLabel, final int scale) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getBigDecimal(columnLabel, scale));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public byte[] getBytes(final String columnLabel) throws ISQLException {
        try {
            return rs.getBytes(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Date getDate(final String columnLabel) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getDate(columnLabel));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Time getTime(final String columnLabel) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getTime(columnLabel));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Timestamp getTimestamp(final String columnLabel) throws ISQLException {
        try {
            return saveResult(columnLabel, rs.getTimestamp(columnLabel));
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public InputStream getAsciiStream(final String columnLabel) throws ISQLException {
        try {
            return rs.getAsciiStream(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public InputStream getBinaryStream(final String columnLabel) throws ISQLException {
        try {
            return rs.getBinaryStream(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public SQLWarning getWarnings() throws ISQLException {
        try {
            return rs.getWarnings();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public void clearWarnings() throws ISQLException {
        try {
            rs.clearWarnings();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public String getCursorName() throws ISQLException {
        try {
            return rs.getCursorName();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public ResultSetMetaData getMetaData() throws ISQLException {
        try {
            return rs.getMetaData();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    /**
     * Untyped object reads are not recorded. Only the typed primitive, String,
     * BigDecimal-with-scale and date/time getters feed the log list.
     */
    public Object getObject(final int columnIndex) throws ISQLException {
        try {
            return rs.getObject(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Object getObject(final String columnLabel) throws ISQLException {
        try {
            return rs.getObject(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public int findColumn(final String columnLabel) throws ISQLException {
        try {
            return rs.findColumn(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Reader getCharacterStream(final int columnIndex) throws ISQLException {
        try {
            return rs.getCharacterStream(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Reader getCharacterStream(final String columnLabel) throws ISQLException {
        try {
            return rs.getCharacterStream(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    /**
     * Unlike the overload that takes a scale, this one does not record the value.
     */
    public BigDecimal getBigDecimal(final int columnIndex) throws ISQLException {
        try {
            return rs.getBigDecimal(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public BigDecimal getBigDecimal(final String columnLabel) throws ISQLException {
        try {
            return rs.getBigDecimal(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean isBeforeFirst() throws ISQLException {
        try {
            return rs.isBeforeFirst();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean isAfterLast() throws ISQLException {
        try {
            return rs.isAfterLast();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean isFirst() throws ISQLException {
        try {
            return rs.isFirst();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean isLast() throws ISQLException {
        try {
            return rs.isLast();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public int getRow() throws ISQLException {
        try {
            return rs.getRow();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean absolute(final int row) throws ISQLException {
        try {
            return rs.absolute(row);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean relative(final int rows) throws ISQLException {
        try {
            return rs.relative(rows);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean previous() throws ISQLException {
        try {
            return rs.previous();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public void setFetchDirection(final int direction) throws ISQLException {
        try {
            rs.setFetchDirection(direction);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public int getFetchDirection() throws ISQLException {
        try {
            return rs.getFetchDirection();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public void setFetchSize(final int rows) throws ISQLException {
        try {
            rs.setFetchSize(rows);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public int getFetchSize() throws ISQLException {
        try {
            return rs.getFetchSize();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public int getType() throws ISQLException {
        try {
            return rs.getType();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public int getConcurrency() throws ISQLException {
        try {
            return rs.getConcurrency();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Object getObject(final int columnIndex, final Map<String, Class<?>> map) throws ISQLException {
        try {
            return rs.getObject(columnIndex, map);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Ref getRef(final int columnIndex) throws ISQLException {
        try {
            return rs.getRef(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Blob getBlob(final int columnIndex) throws ISQLException {
        try {
            return rs.getBlob(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Clob getClob(final int columnIndex) throws ISQLException {
        try {
            return rs.getClob(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Array getArray(final int columnIndex) throws ISQLException {
        try {
            return rs.getArray(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Object getObject(final String columnLabel, final Map<String, Class<?>> map) throws ISQLException {
        try {
            return rs.getObject(columnLabel, map);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Ref getRef(final String columnLabel) throws ISQLException {
        try {
            return rs.getRef(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Blob getBlob(final String columnLabel) throws ISQLException {
        try {
            return rs.getBlob(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Clob getClob(final String columnLabel) throws ISQLException {
        try {
            return rs.getClob(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Array getArray(final String columnLabel) throws ISQLException {
        try {
            return rs.getArray(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    /**
     * The Calendar overloads pass straight through and are not recorded. The plain date, time and
     * timestamp getters are recorded.
     */
    public Date getDate(final int columnIndex, final Calendar cal) throws ISQLException {
        try {
            return rs.getDate(columnIndex, cal);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Date getDate(final String columnLabel, final Calendar cal) throws ISQLException {
        try {
            return rs.getDate(columnLabel, cal);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Time getTime(final int columnIndex, final Calendar cal) throws ISQLException {
        try {
            return rs.getTime(columnIndex, cal);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Time getTime(final String columnLabel, final Calendar cal) throws ISQLException {
        try {
            return rs.getTime(columnLabel, cal);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws ISQLException {
        try {
            return rs.getTimestamp(columnIndex, cal);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public Timestamp getTimestamp(final String columnLabel, final Calendar cal) throws ISQLException {
        try {
            return rs.getTimestamp(columnLabel, cal);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public URL getURL(final int columnIndex) throws ISQLException {
        try {
            return rs.getURL(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public URL getURL(final String columnLabel) throws ISQLException {
        try {
            return rs.getURL(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public RowId getRowId(final int columnIndex) throws ISQLException {
        try {
            return rs.getRowId(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public RowId getRowId(final String columnLabel) throws ISQLException {
        try {
            return rs.getRowId(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public int getHoldability() throws ISQLException {
        try {
            return rs.getHoldability();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean isClosed() throws ISQLException {
        try {
            return rs.isClosed();
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public SQLXML getSQLXML(final int columnIndex) throws ISQLException {
        try {
            return rs.getSQLXML(columnIndex);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public SQLXML getSQLXML(final String columnLabel) throws ISQLException {
        try {
            return rs.getSQLXML(columnLabel);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public <T> T getObject(final int columnIndex, final Class<T> type) throws ISQLException {
        try {
            return rs.getObject(columnIndex, type);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public <T> T getObject(final String columnLabel, final Class<T> type) throws ISQLException {
        try {
            return rs.getObject(columnLabel, type);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public <T> T unwrap(final Class<T> iface) throws ISQLException {
        try {
            return rs.unwrap(iface);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    public boolean isWrapperFor(final Class<?> iface) throws ISQLException {
        try {
            return rs.isWrapperFor(iface);
        } catch (SQLException e) {
            throw new ISQLException(e);
        }
    }

    /**
     * Returns the live list, not a copy. Later reads on this instance keep appending until the
     * cap, and changes made by the caller change what this instance holds.
     */
    public List<Pair> getResultsForLog() {
        return this.resultsForLog;
    }

}
