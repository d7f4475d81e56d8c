/*
 * Each converter tests its input's runtime class in a fixed order, then passes a match through,
 * parses a trimmed string, or narrows a number. Non-string input of the integral converters goes
 * through toBigInt, and numeric or java.util.Date input of the date/time ones goes through
 * toMillis. Null ends in unsupported everywhere except getLongOnNull and safelyClose. String
 * parses are range-checked but casts wrap silently.
 */
package com.syratec.core.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for JDBC resources and for turning parameter values into the Java type each
 * PreparedStatement setter takes. Numbers, booleans, strings and date/time objects are accepted;
 * anything else fails with IllegalArgumentException.
 */
public final class SQLUtil {

	private static final Logger logger = LogManager.getLogger(SQLUtil.class);

	private SQLUtil() {
	}

	/**
	 * Closes a ResultSet, Statement or Connection; null is ignored and close errors are only
	 * logged.
	 */
	public static void safelyClose(AutoCloseable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (Exception e) {
			// Only the message is logged and the exception is swallowed, so a caller closing
			// several resources in a row still reaches the later ones.
			logger.warn("Unable to close {}: {}", resource.getClass().getName(), e.getMessage());
		}
	}

	/**
	 * Null when the column holds SQL NULL.
	 */
	public static Long getLongOnNull(RowData data, String columnLabel) {
		Object value = data.getObject(columnLabel);
		// Non-null values go through toBigInt, so a non-numeric string still throws
		// NumberFormatException rather than returning null.
		return value == null ? null : toBigInt(value);
	}

	/**
	 * A BIT value: true for Boolean.TRUE, any non-zero number, "1" or "true" (any case).
	 */
	public static boolean bit2boolean(Object value) {
		if (value instanceof Number) {
			// Uses longValue, unlike toBoolean's intValue: 4294967296L is true here but false in
			// toBoolean, whose low 32 bits are zero; a Double 0.5 truncates to 0 and is false.
			return ((Number) value).longValue() != 0;
		}
		if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			// Only the last byte counts: {0, 1} is true, while {1, 0} and an empty array are
			// false.
			return bytes.length > 0 && bytes[bytes.length - 1] != 0;
		}
		return toBoolean(value);
	}

	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			// Anything else, such as "yes" or "2", is false rather than an error.
			return "1".equals(s) || Boolean.parseBoolean(s);
		}
		throw unsupported(value, "boolean");
	}

	public static long toBigInt(Object value) {
		if (value instanceof Number) {
			// Fractions truncate: 3.9 becomes 3, while the string "3.9" fails in parseLong.
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			return Long.parseLong(((String) value).trim());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1L : 0L;
		}
		throw unsupported(value, "long");
	}

	public static int toInteger(Object value) {
		if (value instanceof String) {
			// Strings are range-checked by parseInt, but other numbers are cast: Long 3000000000
			// becomes -1294967296.
			return Integer.parseInt(((String) value).trim());
		}
		return (int) toBigInt(value);
	}

	public static short toShort(Object value) {
		if (value instanceof String) {
			return Short.parseShort(((String) value).trim());
		}
		// The cast keeps the low 16 bits: 70000 becomes 4464.
		return (short) toBigInt(value);
	}

	public static byte toTinyInt(Object value) {
		if (value instanceof String) {
			return Byte.parseByte(((String) value).trim());
		}
		return (byte) toBigInt(value);
	}

	public static double toDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			return Double.parseDouble(((String) value).trim());
		}
		throw unsupported(value, "double");
	}

	public static float toFloat(Object value) {
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		if (value instanceof String) {
			return Float.parseFloat(((String) value).trim());
		}
		throw unsupported(value, "float");
	}

	public static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number || value instanceof String) {
			// Going through toString keeps the decimal form a Double prints, so 0.1 becomes
			// exactly 0.1.
			return new BigDecimal(value.toString().trim());
		}
		throw unsupported(value, "BigDecimal");
	}

	/**
	 * Accepts java.util.Date (and its SQL subclasses), LocalDate, LocalDateTime, epoch millis or a
	 * "yyyy-mm-dd" string.
	 */
	public static Date toDate(Object value) {
		// Only java.sql.Date passes through; a Timestamp or plain java.util.Date falls to toMillis
		// and keeps its full millis, time of day included.
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof LocalDate) {
			return Date.valueOf((LocalDate) value);
		}
		if (value instanceof LocalDateTime) {
			return Date.valueOf(((LocalDateTime) value).toLocalDate());
		}
		if (value instanceof String) {
			return Date.valueOf(((String) value).trim());
		}
		return new Date(toMillis(value, "Date"));
	}

	/**
	 * Accepts java.util.Date, LocalTime, epoch millis or a "hh:mm:ss" string.
	 */
	public static Time toTime(Object value) {
		if (value instanceof Time) {
			return (Time) value;
		}
		if (value instanceof LocalTime) {
			return Time.valueOf((LocalTime) value);
		}
		if (value instanceof String) {
			return Time.valueOf(((String) value).trim());
		}
		// A LocalDateTime is not handled here and ends in unsupported via toMillis.
		return new Time(toMillis(value, "Time"));
	}

	/**
	 * Accepts java.util.Date, LocalDateTime, epoch millis or a "yyyy-mm-dd hh:mm:ss[.f]" string.
	 */
	public static Timestamp toTimestamp(Object value) {
		if (value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) value);
		}
		if (value instanceof String) {
			return Timestamp.valueOf(((String) value).trim());
		}
		// A LocalDate ends in unsupported here, though toDate accepts it.
		return new Timestamp(toMillis(value, "Timestamp"));
	}

	private static long toMillis(Object value, String target) {
		if (value instanceof java.util.Date) {
			return ((java.util.Date) value).getTime();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		throw unsupported(value, target);
	}

	private static IllegalArgumentException unsupported(Object value, String target) {
		// Returned rather than thrown so callers write throw unsupported(...), which lets the
		// compiler see that the method ends there.
		return new IllegalArgumentException("Cannot convert " + (value == null ? "null" : value.getClass().getName()) + " to " + target);
	}
}
