/*
 * Tests the admin client end to end over HTTP. Each test starts an HttpTestServer, logs in as
 * admin, points the singleton WsSecurityAdminClient at that login and registers the test itself as
 * users, profiles and system-config listener. The listener methods at the end turn each pushed
 * event into one string in events, and the tests compare that list once the calls are done.
 * tearDown closes the server and deletes the settings file, and setUp refuses to start if one is
 * left over.
 */
package com.jalvetec.security.admin;

import static com.jalvetec.net.http.HttpTestServer.await;
import static com.jalvetec.security.SecurityTables.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvetec.net.http.HttpTestServer;
import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.security.SecurityPayload;
import com.jalvetec.security.WsLiveUser;
import com.jalvetec.security.WsProfile;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.ui.admin.WsProfilesListener;
import com.jalvetec.ui.admin.WsSystemConfigListener;
import com.jalvetec.ui.admin.WsUsersListener;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.Payload;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * L9: security administration over HTTP with the README's setup: the security
 * manager on a WsHttpServer over the test database, logins through the RADIUS
 * stand-in. The settings file written is removed afterwards.
 */
public class WsSecurityAdminClientTest implements WsUsersListener, WsProfilesListener, WsSystemConfigListener {

	/**
	 * Copy-on-write so the list can be read by the test while listener callbacks, which may run on
	 * another thread, add to it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private HttpTestServer http;
	private WsSecurityAdminClient admin;
	/**
	 * Relative path, so it resolves against the working directory the tests run in.
	 */
	private File settingsFile = new File("security.properties");

	@Before
	public void setUp() throws Exception {
		// A file left by an earlier run would seed the settings and spoil the file checks in
		// answersWhatTheServerHolds.
		assertFalse("no settings file of an earlier run", settingsFile.exists());
		// admin/admin is the login used for every admin call; viewer/viewer1 is the pair used by
		// the viewer logins below.
		http = new HttpTestServer("admin:admin:Administrator", "viewer:viewer1:Viewer");
		admin = WsSecurityAdminClient.getInstance();
		// The admin client must have a logged-in HTTP client before any call, since every call
		// goes through it.
		admin.setHttpClient(http.login("admin", "admin"));
		admin.addUsersListener(this);
		admin.addProfilesListener(this);
		admin.addSystemConfigListener(this);
	}

	@After
	public void tearDown() throws Exception {
		http.close();
		settingsFile.delete();
	}

	@Test
	public void administersProfilesAndUsersAndHearsOfEachChangeAndLogin() throws Exception {
		// A null ID lets the server assign one; the object returned by addProfile carries it, and
		// both updateProfile and setProfileID below need it.
		WsProfile viewer = new WsProfile(null, "Viewer");
		viewer.addOpCode(WsAdminOpcodes.OPCODE_GET_PROFILE);
		viewer = (WsProfile) admin.addProfile(viewer);
		viewer.addOpCode(WsAdminOpcodes.OPCODE_GET_USER);
		assertTrue(admin.updateProfile(viewer) instanceof WsProfile);

		WsUserDetails user = new WsUserDetails(null, "viewer");
		user.setProfileID(viewer.getProfileID());
		// The password goes in already encrypted, the same form SecurityTables stores.
		user.setPassword(encrypt("viewer1"));
		user = (WsUserDetails) admin.addUser(user);
		user.setFirstTime(false);
		assertTrue(admin.updateUser(user) instanceof WsUserDetails);
		// Two users: the seeded admin and the viewer just added.
		assertEquals(2, ((Vector<?>) admin.getUser(null)).size());

		WsHttpClient viewerClient = http.login("viewer", "viewer1");
		// The session ID is taken before logout because the logout event carries only that ID.
		ID session = http.session(viewerClient);
		viewerClient.logout();

		assertTrue(admin.removeUser(user) instanceof WsUserDetails);
		assertTrue(admin.removeProfile(viewer) instanceof WsProfile);
		assertEquals(1, ((Vector<?>) admin.getUser(null)).size());
		assertEquals(1, ((Vector<?>) admin.getProfile(null)).size());

		// The comparison is exact and ordered, so a missing, extra or reordered event fails the
		// test.
		List<String> expected = Arrays.asList("profileAdded Viewer", "profileUpdated Viewer", "userAdded viewer",
				"userUpdated viewer", "userLoggedIn viewer", "userLoggedOut " + session, "userRemoved viewer",
				"profileRemoved Viewer");
		// Checked through await rather than a single assert, as the pushed events may arrive after
		// the admin calls return; the list is shown on failure.
		assertTrue(events.toString(), await(() -> events.equals(expected)));
	}

	@Test
	public void answersWhatTheServerHolds() throws Exception {
		// 23 is the number of opcodes the initializer seeds.
		assertEquals(23, ((Vector<?>) admin.getOpCodes()).size());
		assertEquals("admin", admin.getCurrentUserDetails(false).getUsername());
		WsProfile profile = admin.getCurrentUserProfile(false);
		assertEquals("Administrator", profile.getName());
		assertTrue(profile.getOpcodes().contains(WsAdminOpcodes.OPCODE_GET_AUDIT_TRAIL));
		assertEquals("Administrator", ((WsProfile) admin.getProfile(new WsProfile(profile.getProfileID(), null))).getName());
		WsUserDetails me = (WsUserDetails) admin.getUser(new WsUserDetails(null, "admin"));
		// The seeded admin starts with the first-time flag set; clearing it through updateUser
		// must show up in the current user details.
		assertTrue(me.isFirstTime());
		me.setFirstTime(false);
		admin.updateUser(me);
		assertTrue(await(() -> !admin.getCurrentUserDetails(true).isFirstTime()));
		// Only the server's exact version is compatible; 0.0 is not.
		assertEquals(Boolean.TRUE, admin.isClientCompatable(WsSecurityManagerImpl.getInstance().getVersion()));
		assertEquals(Boolean.FALSE, admin.isClientCompatable("0.0"));
		// After admin becomes new, the same call with admin as the old password is refused with
		// USER_PASSWORD_INCORRECT.
		assertEquals(Boolean.TRUE, admin.changePassword("admin", encrypt("admin"), encrypt("new")));
		assertEquals(WsSecurityManager.USER_PASSWORD_INCORRECT.toString(),
				admin.changePassword("admin", encrypt("admin"), encrypt("other")).toString());
		assertEquals(Payload.Status.Success, ((Payload) admin.checkDbConnection(new SecurityPayload())).getStatus());

		// settings: RADIUS, LDAP, password and system, kept in the settings file
		Map<String, Object> radius = admin.getRadiusParameters();
		// The client's RADIUS map must equal the server's own, then one key is changed and written
		// back.
		assertEquals(WsSecurityManagerImpl.getInstance().getRadiusParams(), radius);
		radius.put("radius.shared.secret", "testing123");
		admin.setRadiusParameters(radius);
		Map<String, Object> ldap = new HashMap<String, Object>();
		ldap.put("ldap.url", "ldap://127.0.0.1:389");
		admin.setLdapParameters(ldap);
		assertEquals(ldap, admin.getLdapParameters());
		SecurityPayload passwordParams = new SecurityPayload();
		passwordParams.setData(new HashMap<String, Object>(Map.of("password.min.length", "8")));
		assertTrue(admin.setPasswordParams(passwordParams));
		assertEquals(Map.of("password.min.length", "8"), ((SecurityPayload) admin.getPasswordParams()).getData());
		assertEquals(Boolean.TRUE, admin.setSystemConfig(new HashMap<String, Object>(Map.of("site.name", "lab"))));
		assertEquals("lab", admin.getSystemConfig("site.name"));
		assertEquals("none", admin.getSystemConfig("no.such.key", "none"));
		// The whole-config call also holds the password setting, so the password parameters and
		// system config are read from one store.
		assertEquals("8", ((Map<?, ?>) admin.getSystemConfig()).get("password.min.length"));
		// Reading the file back proves all four settings were written to the same properties file.
		Properties file = new Properties();
		try (FileInputStream in = new FileInputStream(settingsFile)) {
			file.load(in);
		}
		assertEquals(Arrays.asList("testing123", "ldap://127.0.0.1:389", "8", "lab"),
				Arrays.asList(file.getProperty("radius.shared.secret"), file.getProperty("ldap.url"),
						file.getProperty("password.min.length"), file.getProperty("site.name")));
		// contains, not equals, since other events may already be in the list.
		assertTrue(await(() -> events.contains("systemConfigChanged {site.name=lab}")));

		// live users and forced logout
		WsHttpClient other = http.login("admin", "admin");
		Vector<?> live = (Vector<?>) ((SecurityPayload) admin.getLiveUsers()).getData();
		assertEquals(2, live.size());
		SecurityPayload logout = new SecurityPayload();
		logout.setData(http.session(other));
		assertEquals(Payload.Status.Success, ((Payload) admin.forceLogout(logout)).getStatus());
		assertEquals(1, ((Vector<?>) ((SecurityPayload) admin.getLiveUsers()).getData()).size());
		// After a forced logout, that client's next request gets NOT_LOGGED_IN.
		assertEquals(WsHttpServer.NOT_LOGGED_IN.toString(),
				other.sendImmediately(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID, WsAdminOpcodes.OPCODE_GET_OPCODES, null).toString());

		// the audit trail, newest first: [ID, time, user, action, address, Allowed|Denied]
		Vector<?> trail = admin.getAuditTrail(0, 100);
		// The newest row is this same Get Audit Trail request, so the call is audited before the
		// trail is read.
		assertEquals(Arrays.asList("admin", "Get Audit Trail", "127.0.0.1", "Allowed"), ((Vector<?>) trail.get(0)).subList(2, 6));
		// Every earlier admin call in this test left a row, hence more than 20.
		assertTrue(trail.size() > 20);
		AuditFilter filter = new AuditFilter();
		filter.setOperationName("Audit");
		filter.setNameSearchHint(AuditFilter.SEARCH_CONTAINS);
		// Contains-match on Audit finds exactly the two Get Audit Trail requests: the one above
		// and this one.
		assertEquals(2, admin.getAuditTrail(0, 100, filter).size());

		// With the client whose session was forced out, the profile query yields null while
		// getUsername still answers admin.
		admin.setHttpClient(other);
		assertNull(admin.getCurrentUserProfile(false));
		assertEquals("admin", admin.getUsername());
	}

	@Test
	public void refusesARequestOutsideTheProfileAndAuditsIt() throws Exception {
		// The profile grants only Get User, so the viewer may list users but not add one.
		WsProfile viewer = new WsProfile(null, "Viewer");
		viewer.addOpCode(WsAdminOpcodes.OPCODE_GET_USER);
		admin.addProfile(viewer);
		WsHttpClient viewerClient = http.login("viewer", "viewer1");

		WsUserDetails user = new WsUserDetails(null, "intruder");
		user.setProfileID(new ID(Integer.valueOf(1)));
		// Sent raw through the viewer's own client, with the same app IDs the admin client uses.
		Object refused = viewerClient.sendImmediately(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID,
				WsAdminOpcodes.OPCODE_ADD_USER, user);
		// A refusal comes back as the NOT_ALLOWED error message, not as an exception.
		assertEquals(WsSecurityManagerImpl.NOT_ALLOWED.toString(), ((ErrorMessage) refused).toString());
		assertTrue(viewerClient.sendImmediately(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID,
				WsAdminOpcodes.OPCODE_GET_USER, null) instanceof Vector);
		// Still two users, so the refused add of intruder stored nothing.
		assertEquals(2, ((Vector<?>) admin.getUser(null)).size());

		AuditFilter filter = new AuditFilter();
		filter.setUserName("viewer");
		Vector<?> trail = admin.getAuditTrail(0, 10, filter);
		// Newest first: the allowed Get User, then the refused Add User logged as Denied.
		assertEquals(2, trail.size());
		assertEquals(Arrays.asList("viewer", "Get User", "127.0.0.1", "Allowed"), ((Vector<?>) trail.get(0)).subList(2, 6));
		assertEquals(Arrays.asList("viewer", "Add User", "127.0.0.1", "Denied"), ((Vector<?>) trail.get(1)).subList(2, 6));
	}

	/**
	 * Each callback records one string; the formats must match those in the expected lists above.
	 */
	public void userAdded(WsUserDetails userDetails) {
		events.add("userAdded " + userDetails.getUsername());
	}

	public void userRemoved(WsUserDetails userDetails) {
		events.add("userRemoved " + userDetails.getUsername());
	}

	public void userUpdated(WsUserDetails userDetails) {
		events.add("userUpdated " + userDetails.getUsername());
	}

	public void userLoggedIn(WsLiveUser user) {
		events.add("userLoggedIn " + user.getUsername());
	}

	/**
	 * Only the session ID is given on logout, not the username.
	 */
	public void userLoggedOut(ID sessionID) {
		events.add("userLoggedOut " + sessionID);
	}

	public void profileAdded(WsProfile profile) {
		events.add("profileAdded " + profile.getName());
	}

	public void profileRemoved(WsProfile profile) {
		events.add("profileRemoved " + profile.getName());
	}

	public void profileUpdated(WsProfile profile) {
		events.add("profileUpdated " + profile.getName());
	}

	/**
	 * The map's own toString is recorded, for example {site.name=lab}.
	 */
	public void systemConfigChanged(Map<?, ?> config) {
		events.add("systemConfigChanged " + config);
	}
}
