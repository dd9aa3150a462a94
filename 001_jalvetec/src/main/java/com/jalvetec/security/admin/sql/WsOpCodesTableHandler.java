/*
 * Stores OpCode objects as rows of the opcodes table, over the connection set on the base class.
 * Each operation first checks its argument, then runs a prepared statement, or two for remove.
 * Whatever it opened is closed in finally, and the result is the OpCode itself or an ErrorMessage;
 * SQL errors are never thrown.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.OpCode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Opcodes table handler - handles the 'opcodes' table (ID = the opcode,
 * Name = its description).
 */
public class WsOpCodesTableHandler extends WsAdminTableHandler {

	@Override
	protected Object add(Object data) {
		// The null check comes before the instanceof check so that null input gets NULL_DATA
		// instead of WRONG_DETAILS_OBJECT.
		if (data == null) {
			return NULL_DATA;
		}
		if (!(data instanceof OpCode)) {
			return WRONG_DETAILS_OBJECT;
		}
		OpCode opcode = (OpCode) data;
		PreparedStatement statement = null;
		try {
			// No duplicate check is made here. A repeated ID is refused only if the database
			// refuses it, and then the SQLException text becomes the ErrorMessage.
			statement = connection.prepareStatement("INSERT INTO opcodes (ID, Name) VALUES (?,?)");
			statement.setString(1, opcode.getOpcode());
			statement.setString(2, opcode.getDescription());
			statement.executeUpdate();
			// The caller's own object is returned; the row is not read back.
			return opcode;
		} catch (SQLException ex) {
			return new ErrorMessage(ex.getMessage());
		} finally {
			WsDatabaseUtils.closeStatement(statement);
		}
	}

	@Override
	protected Object get(Object data) {
		// Anything that is not an OpCode, including null, falls through to getAll, so get(null)
		// returns the whole list.
		if (!(data instanceof OpCode)) {
			return getAll(data);
		}
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.prepareStatement("SELECT ID, Name FROM opcodes WHERE ID=?");
			statement.setString(1, ((OpCode) data).getOpcode());
			resultSet = statement.executeQuery();
			// Only the first matching row is read, so duplicate IDs in the table give the first
			// one the database returns.
			if (resultSet.next()) {
				return new OpCode(resultSet.getString(1), resultSet.getString(2));
			}
			return new ErrorMessage("No such opcode: " + ((OpCode) data).getOpcode());
		} catch (SQLException ex) {
			return new ErrorMessage(ex.getMessage());
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}
	}

	@Override
	protected Object getAll(Object data) {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			// Rows come back sorted by ID. An empty table gives an empty Vector, not an error.
			statement = connection.prepareStatement("SELECT ID, Name FROM opcodes ORDER BY ID");
			resultSet = statement.executeQuery();
			Vector<OpCode> opcodes = new Vector<OpCode>();
			while (resultSet.next()) {
				opcodes.add(new OpCode(resultSet.getString(1), resultSet.getString(2)));
			}
			return opcodes;
		} catch (SQLException ex) {
			return new ErrorMessage(ex.getMessage());
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}
	}

	@Override
	protected Object update(Object data) {
		if (data == null) {
			return NULL_DATA;
		}
		if (!(data instanceof OpCode)) {
			return WRONG_DETAILS_OBJECT;
		}
		OpCode opcode = (OpCode) data;
		PreparedStatement statement = null;
		try {
			// Only the description changes. The ID is the WHERE key, so this method cannot rename
			// an opcode's ID.
			statement = connection.prepareStatement("UPDATE opcodes SET Name=? WHERE ID=?");
			statement.setString(1, opcode.getDescription());
			statement.setString(2, opcode.getOpcode());
			// A count of zero affected rows means no row has this ID.
			if (statement.executeUpdate() == 0) {
				return new ErrorMessage("No such opcode: " + opcode.getOpcode());
			}
			return opcode;
		} catch (SQLException ex) {
			return new ErrorMessage(ex.getMessage());
		} finally {
			WsDatabaseUtils.closeStatement(statement);
		}
	}

	@Override
	protected Object remove(Object data) {
		if (data == null) {
			return NULL_DATA;
		}
		if (!(data instanceof OpCode)) {
			return WRONG_DETAILS_OBJECT;
		}
		OpCode opcode = (OpCode) data;
		PreparedStatement statement = null;
		try {
			// The profile links to the opcode are deleted first, so no profile is left pointing at
			// a removed opcode. This delete also runs when the opcode does not exist, and then it
			// removes nothing.
			statement = connection.prepareStatement("DELETE FROM profilestoopcodes WHERE OpCode=?");
			statement.setString(1, opcode.getOpcode());
			statement.executeUpdate();
			// The first statement is closed here because the variable is reassigned next, and
			// finally closes only the last statement held.
			statement.close();
			statement = connection.prepareStatement("DELETE FROM opcodes WHERE ID=?");
			statement.setString(1, opcode.getOpcode());
			if (statement.executeUpdate() == 0) {
				return new ErrorMessage("No such opcode: " + opcode.getOpcode());
			}
			return opcode;
		} catch (SQLException ex) {
			return new ErrorMessage(ex.getMessage());
		} finally {
			WsDatabaseUtils.closeStatement(statement);
		}
	}
}
