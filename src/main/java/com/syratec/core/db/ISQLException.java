package com.syratec.core.db;

import java.sql.SQLException;

/**
 * Unchecked wrapper for SQL failures, so row processors and query callers need not declare them.
 */
public class ISQLException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ISQLException(String message) {
		super(message);
	}

	public ISQLException(SQLException cause) {
		super(cause);
	}
}
