package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.Map;

/**
 * Prepared UPDATE of one row: parameters 1..n are the columns in columns.keySet() order, n+1 the object
 * key and n+2 the parent key.
 */
public class WsQueryUpdater extends WsAbstractQueryBuilder {

	public WsQueryUpdater(String table, Map<String, Class<?>> columns, Connection c, Operators type) {
		super(table, columns, c, type);
	}

	public WsQueryUpdater(String table, Map<String, Class<?>> columns, Connection c, Operators type, PreparedStatement stmt) {
		super(table, columns, c, type, stmt);
	}

	// called from the super constructor: uses only its arguments
	@Override
	protected String createQuery(String table, Map<String, Class<?>> columns, Connection con, Operators type) {
		StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
		Iterator<String> iter = columns.keySet().iterator();
		while (iter.hasNext()) {
			sb.append(iter.next()).append("=?");
			if (iter.hasNext()) {
				sb.append(',');
			}
		}
		sb.append(" WHERE ").append(WsDatabaseStorageManager.KEY_STRING).append("=?").append(type).append(WsDatabaseStorageManager.PARENT_KEY_STRING).append("=?");
		return sb.toString();
	}

	public PreparedStatement getPreparedStatement() {
		return preparedStatement;
	}
}
