/*
 * Stores WsUserDetails as rows of the users table. Each successful add, update and remove is
 * pushed to the security admin clients through the messages manager. Lookups use prepareByKey,
 * which keys on the user ID when one is set and on the name otherwise. Rows are turned into
 * objects by read, which never sets a password. add, update and remove return, and push, the row
 * as re-read by get. Password checks, session ends and logged-in queries go through the
 * WsSecurityManagerImpl singleton.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.security.WsPasswordEncDec;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Users table handler - a class designed to handle the 'users' table.
 * A user is found by its ID, or by its name when the ID is null. Passwords
 * are stored as the client sends them (encrypted with WsPasswordEncDec) and
 * are never returned.
 */
public class WsUsersTableHandler extends WsAdminTableHandler {

	/**
	 * The Password column is left out, so user objects read through this query never carry a
	 * password. The column order is what read expects.
	 */
	private static final String SELECT_USERS = "SELECT ID, Username, Profile, FirstTime, ExternalAuth FROM users";

	/**
	 * A single shared instance is returned whenever a lookup matches no row.
	 */
	private static final ErrorMessage NO_SUCH_USER = new ErrorMessage("No such user");

	@Override
	protected Object add(Object data) {
		if (data == null) {
			return NULL_DATA;
		}
		if (!(data instanceof WsUserDetails)) {
			return WRONG_DETAILS_OBJECT;
		}
		WsUserDetails user = (WsUserDetails) data;
		// A user name and a profile are required. The password may be null and is then stored as
		// null.
		if (user.getUsername() == null || user.getProfileID() == null) {
			return new ErrorMessage("Missing user name or profile");
		}
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			// The user name is checked for uniqueness here, before the insert.
			statement = connection.prepareStatement("SELECT ID FROM users WHERE Username=?");
			statement.setString(1, user.getUsername());
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				return new ErrorMessage("User already exists");
			}
			// The result set and statement are closed before the variables are reused, because
			// finally only closes the last ones assigned.
			resultSet.close();
			statement.close();
			statement = connection.prepareStatement("SELECT MAX(ID) FROM users");
			resultSet = statement.executeQuery();
			// The new ID is the highest existing ID plus one. For example, IDs 1, 2 and 5 give 6.
			// On an empty table MAX returns a single NULL row, which getInt reads as 0, so the
			// first user gets ID 1.
			int id = resultSet.next() ? resultSet.getInt(1) + 1 : 1;
			statement.close();
			statement = connection.prepareStatement("INSERT INTO users (ID, Username, Password, Profile, FirstTime, " +
					"ExternalAuth) VALUES (?,?,?,?,?,?)");
			statement.setInt(1, id);
			statement.setString(2, user.getUsername());
			statement.setString(3, user.getPassword());
			// The profile ID is parsed from the ID's text. A non-numeric ID throws
			// NumberFormatException, which the SQLException handler does not catch.
			statement.setInt(4, Integer.parseInt(user.getProfileID().toString()));
			statement.setBoolean(5, user.isFirstTime());
			statement.setBoolean(6, user.isExternalAuth());
			statement.executeUpdate();
			// The name is passed as null so that prepareByKey keys on the new ID. The re-read row
			// is pushed only if it was found.
			return pushed(WsAdminOpcodes.OPCODE_ADD_USER, get(new WsUserDetails(new ID(Integer.valueOf(id)), null)));
		} catch (SQLException ex) {
			return new ErrorMessage(ex.getMessage());
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}
	}

	@Override
	protected Object get(Object data) {
		// Any argument that is not a WsUserDetails, including null, returns the full user list
		// instead.
		if (!(data instanceof WsUserDetails)) {
			return getAll(data);
		}
		WsUserDetails user = (WsUserDetails) data;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = prepareByKey(SELECT_USERS, user, 1);
			// prepareByKey returns null only when both the ID and the name are null.
			if (statement == null) {
				return new ErrorMessage("Missing name or id");
			}
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// Only the first matching row is returned.
				return read(resultSet);
			}
			return NO_SUCH_USER;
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
			// The ORDER BY is added to the shared base query. When there are no users the result
			// is an empty Vector.
			statement = connection.prepareStatement(SELECT_USERS + " ORDER BY ID");
			resultSet = statement.executeQuery();
			Vector<WsUserDetails> users = new Vector<WsUserDetails>();
			while (resultSet.next()) {
				users.add(read(resultSet));
			}
			return users;
		} catch (SQLException ex) {
			return new ErrorMessage(ex.getMessage());
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}
	}

	/** Updates the user's name (when found by ID), profile and flags, and its password when one is given. */
	@Override
	protected Object update(Object data) {
		if (data == null) {
			return NULL_DATA;
		}
		if (!(data instanceof WsUserDetails)) {
			return WRONG_DETAILS_OBJECT;
		}
		WsUserDetails user = (WsUserDetails) data;
		if (user.getProfileID() == null) {
			return new ErrorMessage("Missing profile");
		}
		// Username is set only when the row is keyed by ID, since with a name key the name is
		// itself the key. Example: with an ID and a password the SQL is "UPDATE users SET
		// Username=?, Profile=?, FirstTime=?, ExternalAuth=?, Password=? WHERE ID=?". With no ID
		// and no password it ends "ExternalAuth=? WHERE Username=?".
		String sql = "UPDATE users SET " + (user.getUserID() != null ? "Username=?, " : "") +
				"Profile=?, FirstTime=?, ExternalAuth=?" + (user.getPassword() != null ? ", Password=?" : "");
		PreparedStatement statement = null;
		try {
			int idx = 1;
			// The key's index is one past the SET placeholders. The base is 4, for the three fixed
			// columns plus one, and each optional column adds 1, so the first example above gives
			// 6 and the second gives 4.
			int keyIndex = 4 + (user.getUserID() != null ? 1 : 0) + (user.getPassword() != null ? 1 : 0);
			// The key is bound before the SET values. This is valid because JDBC binds by index,
			// not by the order of the set calls.
			statement = prepareByKey(sql, user, keyIndex);
			if (statement == null) {
				return new ErrorMessage("Missing name or id");
			}
			if (user.getUserID() != null) {
				statement.setString(idx++, user.getUsername());
			}
			statement.setInt(idx++, Integer.parseInt(user.getProfileID().toString()));
			statement.setBoolean(idx++, user.isFirstTime());
			statement.setBoolean(idx++, user.isExternalAuth());
			if (user.getPassword() != null) {
				statement.setString(idx++, user.getPassword());
			}
			// Zero affected rows means no user matched the ID or name.
			if (statement.executeUpdate() == 0) {
				return NO_SUCH_USER;
			}
			// The key is rebuilt from the caller's ID and name, so get chooses the same key as the
			// update. The returned object therefore carries no password.
			WsUserDetails key = new WsUserDetails(user.getUserID(), user.getUsername());
			return pushed(WsAdminOpcodes.OPCODE_UPDATE_USER, get(key));
		} catch (SQLException ex) {
			return new ErrorMessage(ex.getMessage());
		} finally {
			WsDatabaseUtils.closeStatement(statement);
		}
	}

	/** Removes the user and ends its login sessions. */
	@Override
	protected Object remove(Object data) {
		if (data == null) {
			return NULL_DATA;
		}
		if (!(data instanceof WsUserDetails)) {
			return WRONG_DETAILS_OBJECT;
		}
		// get finds the stored row by ID or by name. If it fails, its ErrorMessage, such as
		// NO_SUCH_USER, is returned unchanged.
		Object found = get(data);
		if (!(found instanceof WsUserDetails)) {
			return found;
		}
		WsUserDetails user = (WsUserDetails) found;
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement("DELETE FROM users WHERE ID=?");
			// The delete uses the stored ID even when the caller gave only a name.
			statement.setInt(1, Integer.parseInt(user.getUserID().toString()));
			statement.executeUpdate();
		} catch (SQLException ex) {
			return new ErrorMessage(ex.getMessage());
		} finally {
			WsDatabaseUtils.closeStatement(statement);
		}
		// Sessions are ended only after the delete succeeds; an SQLException returns before this
		// line.
		WsSecurityManagerImpl.getInstance().forceLogout(user.getUsername());
		return pushed(WsAdminOpcodes.OPCODE_REMOVE_USER, user);
	}

	/**
	 * Null input gives NULL_DATA. Otherwise the answer is a Boolean from the security manager,
	 * looked up by user name.
	 */
	public Object isUserLoggedIn(WsUserDetails user) {
		if (user == null) {
			return NULL_DATA;
		}
		return Boolean.valueOf(WsSecurityManagerImpl.getInstance().isUserLoggedIn(user.getUsername()));
	}

	/**
	 * Changes a password. data is a Map of "username", "oldPassword",
	 * "newPassword" (encrypted as the client sends them) and "userdetails",
	 * the stored user. Returns TRUE, or an ErrorMessage.
	 */
	public Object changePassword(Object data) {
		if (data == null) {
			return NULL_DATA;
		}
		if (!(data instanceof Map<?, ?>)) {
			return WRONG_DETAILS_OBJECT;
		}
		Map<?, ?> map = (Map<?, ?>) data;
		// A missing or wrongly typed "userdetails" entry gives NO_SUCH_USER. The "username" entry
		// is not read by this method.
		if (!(map.get("userdetails") instanceof WsUserDetails)) {
			return NO_SUCH_USER;
		}
		WsUserDetails user = (WsUserDetails) map.get("userdetails");
		String oldPassword = (String) map.get("oldPassword");
		String newPassword = (String) map.get("newPassword");
		if (newPassword == null) {
			return new ErrorMessage("Missing new password");
		}
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.prepareStatement("SELECT Password FROM users WHERE ID=?");
			// The stored user's ID must be set and numeric, because it is parsed to an int.
			statement.setInt(1, Integer.parseInt(user.getUserID().toString()));
			resultSet = statement.executeQuery();
			// When no row exists, stored is null and samePassword fails. So an unknown ID and a
			// wrong old password both give USER_PASSWORD_INCORRECT.
			String stored = resultSet.next() ? resultSet.getString(1) : null;
			if (!samePassword(stored, oldPassword)) {
				return WsSecurityManager.USER_PASSWORD_INCORRECT;
			}
			// The first statement is closed before reassignment. The result set stays open until
			// finally.
			statement.close();
			statement = connection.prepareStatement("UPDATE users SET Password=?, FirstTime=? WHERE ID=?");
			statement.setString(1, newPassword);
			// A successful change always clears the first-time flag.
			statement.setBoolean(2, false);
			statement.setInt(3, Integer.parseInt(user.getUserID().toString()));
			statement.executeUpdate();
			return Boolean.TRUE;
		} catch (SQLException ex) {
			return new ErrorMessage(ex.getMessage());
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}
	}

	/**
	 * Only the user name is used, so a null user throws NullPointerException.
	 */
	public Object forceLogout(WsUserDetails user) {
		return forceLogout(user.getUsername());
	}

	/** Ends the login session with this ID, or else every session of the user with this name. */
	public Object forceLogout(String usernameOrSessionID) {
		// The Boolean is whatever the security manager's forceLogout reports.
		return Boolean.valueOf(WsSecurityManagerImpl.getInstance().forceLogout(usernameOrSessionID));
	}

	private static boolean samePassword(String stored, String given) {
		// A null on either side counts as a mismatch, even when both are null.
		if (stored == null || given == null) {
			return false;
		}
		WsPasswordEncDec encDec = WsSecurityManagerImpl.getInstance().getPasswordEncDec();
		try {
			// The decrypted texts are compared, not the stored strings, so two encodings that
			// decrypt to the same text match. A value that fails to decrypt with
			// IllegalArgumentException counts as a mismatch.
			return encDec.decryptPassword(stored).equals(encDec.decryptPassword(given));
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	/** Prepares sql + a WHERE on the user's ID, or on its name when the ID is null; the key is parameter keyIndex. */
	private PreparedStatement prepareByKey(String sql, WsUserDetails user, int keyIndex) throws SQLException {
		PreparedStatement statement;
		// When both are set, the ID wins over the name.
		if (user.getUserID() != null) {
			statement = connection.prepareStatement(sql + " WHERE ID=?");
			// keyIndex lets update put the key after its SET placeholders. get passes 1.
			statement.setInt(keyIndex, Integer.parseInt(user.getUserID().toString()));
		} else if (user.getUsername() != null) {
			statement = connection.prepareStatement(sql + " WHERE Username=?");
			statement.setString(keyIndex, user.getUsername());
		} else {
			return null;
		}
		return statement;
	}

	private static WsUserDetails read(ResultSet resultSet) throws SQLException {
		// The column positions follow SELECT_USERS, and the password is left null.
		WsUserDetails user = new WsUserDetails(new ID(Integer.valueOf(resultSet.getInt(1))), resultSet.getString(2));
		user.setProfileID(new ID(Integer.valueOf(resultSet.getInt(3))));
		user.setFirstTime(resultSet.getBoolean(4));
		user.setExternalAuth(resultSet.getBoolean(5));
		return user;
	}

	/** Tells the security admin clients of a changed user; returns the result unchanged. */
	private static Object pushed(OpCode opcode, Object result) {
		// Only found users are pushed. An ErrorMessage passes through without any message being
		// sent.
		if (result instanceof WsUserDetails) {
			WsMessagesManagerImpl.getInstance().addMessage(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID, opcode,
					result);
		}
		return result;
	}
}
