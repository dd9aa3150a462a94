/*
 * Collects column assignments and equality restrictions as SQL text fragments, then joins them
 * into one UPDATE that update runs through a plain Statement, returning the affected row count.
 * The fragments keep the order they were added in, restrictions are joined with AND, and with no
 * restriction the statement reaches every row of the table.
 */
package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds and runs a literal "UPDATE table SET c1='v1',... WHERE r1='x' AND ..." statement.
 * The values are put in as given: the caller escapes them.
 */
public class WsTableUpdater {

	private String table;
	private List<String> updates = new ArrayList<String>();
	private List<String> restrictions = new ArrayList<String>();

	public WsTableUpdater(String table) {
		this.table = table;
	}

	public void addUpdate(String column, Object value) {
		// A null value becomes the bare keyword NULL; any other value is quoted through its
		// toString, e.g. addUpdate("AGE", 5) adds AGE='5'.
		updates.add(column + "=" + (value == null ? "NULL" : "'" + value + "'"));
	}

	public void restrictTo(String column, String value) {
		restrictions.add(column + "='" + value + "'");
	}

	private String getQuery() {
		StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
		sb.append(String.join(", ", updates));
		if (!restrictions.isEmpty()) {
			sb.append(" WHERE ").append(String.join(" AND ", restrictions));
		}
		return sb.toString();
	}

	public int update(Connection c) throws SQLException {
		String sql = getQuery();
		Logger logger = Logger.getLogger("com.jalvetec.sql");
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.format(WsDatabaseStorageManager.EXECUTING_QUERY, sql));
		}
		Statement s = c.createStatement();
		try {
			return s.executeUpdate(sql);
		} finally {
			WsDatabaseUtils.closeStatement(s);
		}
	}
}
