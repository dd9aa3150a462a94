package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.Map;

/**
 * Prepared INSERT (or REPLACE) of one row: parameter i is the column at place i of columns.keySet().
 */
public class WsQueryInsertOrReplace extends WsAbstractQueryBuilder {

	public WsQueryInsertOrReplace(String table, Map<String, Class<?>> columns, Connection c, Operators type, boolean replace) {
		super(table, columns, c, type, replace);
	}

	public WsQueryInsertOrReplace(String table, Map<String, Class<?>> columns, Connection c, Operators type, boolean replace, PreparedStatement stmt) {
		super(table, columns, c, type, replace, stmt);
	}

	// called from the super constructor: uses only its arguments and replace
	@Override
	protected String createQuery(String table, Map<String, Class<?>> columns, Connection con, Operators type) {
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		Iterator<String> iter = columns.keySet().iterator();
		while (iter.hasNext()) {
			names.append(iter.next());
			values.append('?');
			if (iter.hasNext()) {
				names.append(',');
				values.append(',');
			}
		}
		return (replace ? "REPLACE" : "INSERT") + " INTO " + table + " (" + names + ") VALUES (" + values + ")";
	}

	public PreparedStatement getPreparedStatement() {
		return preparedStatement;
	}
}
