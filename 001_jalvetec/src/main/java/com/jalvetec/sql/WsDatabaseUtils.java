package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closing of JDBC resources (null-safe, errors swallowed) and escaping of SQL string literals.
 */
public final class WsDatabaseUtils {

	private WsDatabaseUtils() {
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
			}
		}
	}

	public static void closeStatement(Statement s) {
		if (s != null) {
			try {
				s.close();
			} catch (SQLException e) {
			}
		}
	}

	public static void closeConnection(Connection c) {
		if (c != null) {
			try {
				c.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Escapes a value for use inside a quoted SQL string literal: backslashes are doubled and single quotes
	 * doubled. Null gives null.
	 */
	public static String escapeString(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("'", "''");
	}
}
