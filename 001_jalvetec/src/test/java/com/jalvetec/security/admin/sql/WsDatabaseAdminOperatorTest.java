/*
 * Drives WsDatabaseAdminOperator directly through doAdminOperation against the MySQL test
 * database, with no HTTP in between. The tables are rebuilt once for the whole class and the audit
 * trail is seeded with five rows, whose IDs and dates later assertions rely on. All tests share
 * that database and the static operator, so users and profiles added in one test stay for the
 * rest. Results are checked by type: the expected value on success, an ErrorMessage or a shared
 * error constant on failure.
 */
package com.jalvetec.security.admin.sql;

import static com.jalvetec.security.SecurityTables.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvetec.security.SecurityListener;
import com.jalvetec.security.SecurityTables;
import com.jalvetec.security.WsLiveUser;
import com.jalvetec.security.WsProfile;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.security.admin.AuditFilter;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WsDatabaseAdminOperatorTest {

	private static WsDatabaseManager manager;
	private static WsDatabaseAdminOperator operator;

	@BeforeClass
	public static void createTables() throws Exception {
		manager = SecurityTables.reset();
		operator = new WsDatabaseAdminOperator(manager);
		// Inserted into fresh tables in this order, so the rows get IDs 1 to 5, oldest first; the
		// audit tests expect newest first, as 5, 4, 3, 2, 1.
		Object[][] rows = {
				{ "2024-01-01 10:00:00", "admin", "Add User", "10.0.0.1", true },
				{ "2024-01-02 10:00:00", "admin", "Remove User", "10.0.0.2", false },
				{ "2024-01-03 10:00:00", "bob", "Get Profile", "192.168.1.5", true },
				{ "2024-01-04 10:00:00", "bob", "Add Profile", "10.0.0.1", true },
				{ "2024-01-05 10:00:00", "carol", "Get User", "192.168.1.6", false } };
		try (Connection c = manager.openConnection();
				PreparedStatement s = c.prepareStatement("INSERT INTO audittrail (Date, UserId, Action, UserAddress, Allowed) VALUES (?,?,?,?,?)")) {
			for (Object[] row : rows) {
				// Timestamp.valueOf reads the text in the JVM's time zone, and the expected values
				// are built the same way so they match.
				s.setTimestamp(1, Timestamp.valueOf((String) row[0]));
				s.setString(2, (String) row[1]);
				s.setString(3, (String) row[2]);
				s.setString(4, (String) row[3]);
				// Allowed is stored as a boolean and comes back in the trail as Allowed or Denied.
				s.setBoolean(5, (Boolean) row[4]);
				s.executeUpdate();
			}
		}
	}

	@AfterClass
	public static void dropTables() throws Exception {
		SecurityTables.drop();
	}

	/**
	 * Shorthand; the result is either the value asked for or an error object, not an exception.
	 */
	private static Object op(OpCode opcode, Object data) throws Exception {
		return operator.doAdminOperation(opcode, data);
	}

	private static WsUserDetails user(String name, String password, int profile) {
		WsUserDetails user = new WsUserDetails(null, name);
		// Encrypted so the row holds the password in the stored form.
		user.setPassword(encrypt(password));
		user.setProfileID(new ID(profile));
		return user;
	}

	private static WsProfile profile(String name, OpCode... opcodes) {
		WsProfile profile = new WsProfile(null, name);
		for (OpCode opcode : opcodes) {
			profile.addOpCode(opcode);
		}
		return profile;
	}

	@Test
	public void initializerCreatesSeededTablesAndCanRunAgain() throws Exception {
		// Running the initializer again on existing tables must still report success.
		assertTrue(new WsSecurityDatabaseInitializer(manager).initialize());

		Vector<?> opcodes = (Vector<?>) op(WsAdminOpcodes.OPCODE_GET_OPCODES, null);
		assertEquals(23, opcodes.size());
		assertTrue(opcodes.containsAll(WsAdminOpcodes.adminOpCodesGroup));
		WsProfile admin = (WsProfile) op(WsAdminOpcodes.OPCODE_GET_PROFILE, new WsProfile(null, "Administrator"));
		// The seeded Administrator profile holds every opcode in the table.
		assertEquals(new HashSet<Object>(opcodes), new HashSet<Object>(admin.getOpcodes()));
		WsUserDetails adminUser = (WsUserDetails) op(WsAdminOpcodes.OPCODE_GET_USER, new WsUserDetails(null, "admin"));
		assertEquals(admin.getProfileID(), adminUser.getProfileID());
		try (Connection c = manager.openConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT Password FROM users WHERE Username='admin'")) {
			rs.next();
			// The stored password decrypts back to admin, so the seeded password is held in the
			// reversible encoded form.
			assertEquals("admin", WsSecurityManagerImpl.getInstance().getPasswordEncDec().decryptPassword(rs.getString(1)));
		}
	}

	@Test
	public void addsGetsUpdatesAndRemovesUsersAndProfiles() throws Exception {
		WsProfile operators = (WsProfile) op(WsAdminOpcodes.OPCODE_ADD_PROFILE,
				profile("Operators", WsAdminOpcodes.OPCODE_GET_USER, WsAdminOpcodes.OPCODE_GET_PROFILE));
		// A second profile with the same name is refused with an ErrorMessage.
		assertTrue(op(WsAdminOpcodes.OPCODE_ADD_PROFILE, profile("Operators")) instanceof ErrorMessage);
		WsProfile byName = (WsProfile) op(WsAdminOpcodes.OPCODE_GET_PROFILE, new WsProfile(null, "Operators"));
		assertEquals(operators.getProfileID(), byName.getProfileID());
		assertEquals(2, byName.getOpcodes().size());

		WsProfile changed = profile("Operators", WsAdminOpcodes.OPCODE_GET_AUDIT_TRAIL);
		changed.setProfileID(operators.getProfileID());
		// Update replaces the opcode set: after it only Get Audit Trail remains, not three
		// opcodes.
		op(WsAdminOpcodes.OPCODE_UPDATE_PROFILE, changed);
		WsProfile byID = (WsProfile) op(WsAdminOpcodes.OPCODE_GET_PROFILE, new WsProfile(operators.getProfileID(), null));
		assertEquals(Arrays.asList(WsAdminOpcodes.OPCODE_GET_AUDIT_TRAIL), byID.getOpcodes());

		// The ID wraps an Integer, which user() needs as an int.
		int operatorsID = (Integer) operators.getProfileID().getId();
		WsUserDetails alice = (WsUserDetails) op(WsAdminOpcodes.OPCODE_ADD_USER, user("alice", "pw", operatorsID));
		// The returned user has no password, even though one was sent.
		assertNull(alice.getPassword());
		WsUserDetails got = (WsUserDetails) op(WsAdminOpcodes.OPCODE_GET_USER, new WsUserDetails(alice.getUserID(), null));
		assertEquals("alice", got.getUsername());
		assertEquals(operators.getProfileID(), got.getProfileID());

		// a profile still in use is kept
		assertTrue(op(WsAdminOpcodes.OPCODE_REMOVE_PROFILE, operators) instanceof ErrorMessage);
		assertEquals(2, ((Vector<?>) op(WsAdminOpcodes.OPCODE_GET_PROFILE, null)).size());

		// A fresh object with only the ID and a new name; profile 1 moves alice off Operators,
		// which lets Operators be removed below.
		got = new WsUserDetails(got.getUserID(), "alice2");
		got.setProfileID(new ID(1));
		WsUserDetails updated = (WsUserDetails) op(WsAdminOpcodes.OPCODE_UPDATE_USER, got);
		assertEquals("alice2", updated.getUsername());
		assertEquals(new ID(1), updated.getProfileID());

		assertEquals(operators, op(WsAdminOpcodes.OPCODE_REMOVE_PROFILE, operators));
		assertEquals(1, ((Vector<?>) op(WsAdminOpcodes.OPCODE_GET_PROFILE, null)).size());
		// Removal by name alone returns the stored user, equal to the updated one.
		assertEquals(updated, op(WsAdminOpcodes.OPCODE_REMOVE_USER, new WsUserDetails(null, "alice2")));
		assertTrue(op(WsAdminOpcodes.OPCODE_GET_USER, new WsUserDetails(null, "alice2")) instanceof ErrorMessage);
	}

	@Test
	public void changesPasswordOnlyWithTheRightOldOne() throws Exception {
		op(WsAdminOpcodes.OPCODE_ADD_USER, user("bob", "old", 1));
		// Order matters: wrong old refused, old to new accepted, old no longer valid, new to x
		// accepted, and an unknown user is refused.
		assertTrue(op(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, passwordChange("bob", "wrong", "new")) instanceof ErrorMessage);
		assertEquals(Boolean.TRUE, op(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, passwordChange("bob", "old", "new")));
		assertTrue(op(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, passwordChange("bob", "old", "x")) instanceof ErrorMessage);
		assertEquals(Boolean.TRUE, op(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, passwordChange("bob", "new", "x")));
		assertTrue(op(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, passwordChange("nobody", "a", "b")) instanceof ErrorMessage);
	}

	/**
	 * Keys the operator reads for a password change; both passwords are encrypted.
	 */
	private static Map<String, String> passwordChange(String username, String oldPassword, String newPassword) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("oldPassword", encrypt(oldPassword));
		map.put("newPassword", encrypt(newPassword));
		return map;
	}

	@Test
	public void checksClientVersion() throws Exception {
		String version = WsSecurityManagerImpl.getInstance().getVersion();
		// With a String, this call answers whether it equals the operator's version: the exact
		// version gives TRUE, a suffixed one FALSE.
		assertEquals(Boolean.TRUE, op(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, version));
		assertEquals(Boolean.FALSE, op(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, version + ".old"));
		// With a Vector it answers a list: FALSE for 0.1, plus the server's version.
		assertEquals(Arrays.asList(Boolean.FALSE, version),
				op(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, new Vector<Object>(Arrays.asList("0.1"))));
		// A second manager on the mysql schema makes its connections countable by the DB column;
		// the count must be the same before and after.
		int open = connectionsToMysql();
		new WsDatabaseAdminOperator(WsDatabaseManager.createManager(SecurityTables.DRIVER, "jdbc:mysql://127.0.0.1:3306/mysql", "root", ""))
				.doAdminOperation(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, new Vector<Object>(Arrays.asList(version)));
		assertEquals("the version check closes its connection", open, connectionsToMysql());
	}

	private static int connectionsToMysql() throws Exception {
		try (Connection c = manager.openConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB='mysql'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void forcesLogoutByUserOrSessionAndTellsListeners() throws Exception {
		// The singleton is shared with the rest of the JVM, so the live users added here are seen
		// by the operator.
		WsSecurityManagerImpl security = WsSecurityManagerImpl.getInstance();
		final List<String> loggedOut = new ArrayList<String>();
		SecurityListener listener = new SecurityListener() {
			public void userLoggedIn(String username, ID sessionID) {
			}

			public void userLoggedOut(String username, ID sessionID) {
				loggedOut.add(username + "/" + sessionID);
			}
		};
		security.addSecurityListener(listener);
		WsUserDetails carol = new WsUserDetails(null, "carol");
		// Two sessions for carol, 9001 and 9002, added straight to the live users without a login.
		security.addLiveUser(new WsLiveUser("carol", new ID(9001), "127.0.0.1", new ID(1)));
		security.addLiveUser(new WsLiveUser("carol", new ID(9002), "127.0.0.2", new ID(1)));
		assertEquals(Boolean.TRUE, op(WsAdminOpcodes.OPCODE_GET_USER_LOGGED, carol));
		// A String is taken as a session ID: only 9002 ends, the listener hears carol/9002, and
		// carol is still logged in through 9001.
		assertEquals(Boolean.TRUE, op(WsAdminOpcodes.OPCODE_FORCE_LOGOUT, "9002"));
		assertEquals(Arrays.asList("carol/9002"), loggedOut);
		assertEquals(Boolean.TRUE, op(WsAdminOpcodes.OPCODE_GET_USER_LOGGED, carol));
		// A user object ends all of carol's remaining sessions, so she is no longer logged in.
		assertEquals(Boolean.TRUE, op(WsAdminOpcodes.OPCODE_FORCE_LOGOUT, carol));
		assertEquals(Boolean.FALSE, op(WsAdminOpcodes.OPCODE_GET_USER_LOGGED, carol));
		// Once carol has no sessions left, forcing out "carol" gives FALSE.
		assertEquals(Boolean.FALSE, op(WsAdminOpcodes.OPCODE_FORCE_LOGOUT, "carol"));
		// Data that is neither a String nor a user gives the shared WRONG_DETAILS_OBJECT.
		assertSame(WsAdminTableHandler.WRONG_DETAILS_OBJECT, op(WsAdminOpcodes.OPCODE_FORCE_LOGOUT, 5));
	}

	@Test
	public void pagesAndFiltersTheAuditTrail() throws Exception {
		// Newest-first order is 5, 4, 3, 2, 1; start 2 with page size 2 gives rows 3 and 2, with
		// row 3 first as [ID, time in ms, user, action, address, status].
		Vector<?> page = audit(2, 2, null);
		assertEquals(2, page.size());
		assertEquals(Arrays.asList(3, Timestamp.valueOf("2024-01-03 10:00:00").getTime(), "bob", "Get Profile", "192.168.1.5",
				"Allowed"), page.get(0));
		// An empty filter matches every row.
		assertEquals(Arrays.asList(5, 4, 3, 2, 1), ids(audit(0, 10, new AuditFilter())));
		// An operator over a PostgreSQL URL is only used to build its SQL; the private builder is
		// called by reflection with start 20 and page size 10.
		Object pg = new WsDatabaseAdminOperator(WsDatabaseManager.createManager(null, "jdbc:postgresql://127.0.0.1/test", "", ""));
		SecurityTables.manager();
		Method build = WsDatabaseAdminOperator.class.getDeclaredMethod("buildAuditQuary", int.class, int.class, AuditFilter.class);
		build.setAccessible(true);
		assertTrue(build.invoke(pg, 20, 10, new AuditFilter()).toString().endsWith("LIMIT 10 OFFSET 20"));
	}

	@Test
	public void auditFilterMatchesEachFieldAsAsked() throws Exception {
		AuditFilter f = new AuditFilter();
		f.setUserName("bob");
		// The user name is matched exactly by default: bob's rows are 4 and 3.
		assertEquals(Arrays.asList(4, 3), ids(audit(0, 10, f)));
		f = new AuditFilter();
		f.setOperationName("User");
		// Exact match of User finds no action; with contains it finds Add User, Remove User and
		// Get User, so 5, 2, 1.
		assertEquals(Arrays.asList(), ids(audit(0, 10, f)));
		f.setNameSearchHint(AuditFilter.SEARCH_CONTAINS);
		assertEquals(Arrays.asList(5, 2, 1), ids(audit(0, 10, f)));
		f = new AuditFilter();
		f.setUserAddress("10.0.0.1");
		assertEquals(Arrays.asList(4, 1), ids(audit(0, 10, f)));
		f.setUserAddress("192.168");
		f.setAddressSearchHint(AuditFilter.SEARCH_CONTAINS);
		assertEquals(Arrays.asList(5, 3), ids(audit(0, 10, f)));
		f = new AuditFilter();
		// Status 0 selects the refused rows 2 and 5; status 1 together with admin leaves only row
		// 1.
		f.setStatus(0);
		assertEquals(Arrays.asList(5, 2), ids(audit(0, 10, f)));
		f.setUserName("admin");
		f.setStatus(1);
		assertEquals(Arrays.asList(1), ids(audit(0, 10, f)));
		f = new AuditFilter();
		// The window runs from 2 Jan 00:00 to 3 Jan 23:00, so it keeps row 2 (2 Jan 10:00) and row
		// 3 (3 Jan 10:00); start 1, size 1 then gives just 2.
		f.setOperationStartTime(Timestamp.valueOf("2024-01-02 00:00:00").getTime());
		f.setOperationEndTime(Timestamp.valueOf("2024-01-03 23:00:00").getTime());
		assertEquals(Arrays.asList(3, 2), ids(audit(0, 10, f)));
		assertEquals(Arrays.asList(2), ids(audit(1, 1, f)));
	}

	private static Vector<?> audit(int start, int pageSize, AuditFilter filter) throws Exception {
		// The request is [start, page size] with an optional filter as the third element.
		Vector<Object> request = new Vector<Object>(Arrays.asList(start, pageSize));
		if (filter != null) {
			request.add(filter);
		}
		return (Vector<?>) op(WsAdminOpcodes.OPCODE_GET_AUDIT_TRAIL, request);
	}

	private static List<Object> ids(Vector<?> rows) {
		List<Object> ids = new ArrayList<Object>();
		for (Object row : rows) {
			// The first column of each row is the audit row ID.
			ids.add(((List<?>) row).get(0));
		}
		return ids;
	}

	@Test
	public void tableHandlersReturnErrorsInsteadOfThrowing() throws Exception {
		// Null data and data of the wrong type come back as the shared NULL_DATA and
		// WRONG_DETAILS_OBJECT constants, rather than being thrown.
		assertSame(WsAdminTableHandler.NULL_DATA, op(WsAdminOpcodes.OPCODE_ADD_USER, null));
		assertSame(WsAdminTableHandler.WRONG_DETAILS_OBJECT, op(WsAdminOpcodes.OPCODE_ADD_USER, "dave"));
		assertSame(WsAdminTableHandler.WRONG_DETAILS_OBJECT, op(WsAdminOpcodes.OPCODE_ADD_PROFILE, "dave"));
		// A duplicate username and an unknown user give ErrorMessages, while null for Get User
		// lists all users.
		assertTrue(op(WsAdminOpcodes.OPCODE_ADD_USER, user("admin", "x", 1)) instanceof ErrorMessage);
		WsUserDetails ghost = user("ghost", "x", 1);
		assertTrue(op(WsAdminOpcodes.OPCODE_GET_USER, ghost) instanceof ErrorMessage);
		assertTrue(op(WsAdminOpcodes.OPCODE_UPDATE_USER, ghost) instanceof ErrorMessage);
		assertTrue(op(WsAdminOpcodes.OPCODE_REMOVE_USER, ghost) instanceof ErrorMessage);
		assertTrue(op(WsAdminOpcodes.OPCODE_GET_USER, null) instanceof Vector);
	}
}
