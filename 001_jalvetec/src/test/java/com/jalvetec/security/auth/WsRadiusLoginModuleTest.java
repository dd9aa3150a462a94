/*
 * Checks the RADIUS login module against a local stub RADIUS server, driven through a JAAS
 * LoginContext. startRadius writes a users file, starts the stub on a free UDP port and points the
 * security manager's shared RADIUS settings at it. stopRadius puts the saved settings back and
 * drops the tables. login builds a one-entry configuration and a handler that answers the module's
 * callbacks, and userRows reads the rows a login left in the users table.
 */
package com.jalvetec.security.auth;

import static com.jalvetec.security.SecurityTables.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvetec.security.SecurityTables;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.stubs.radius.WsRadiusStubServer;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WsRadiusLoginModuleTest {

	private static WsRadiusStubServer radius;
	private static File usersFile;
	/**
	 * The RADIUS settings in force before the tests. stopRadius puts them back because the
	 * security manager is one shared instance.
	 */
	private static Map<String, Object> savedParams;

	@BeforeClass
	public static void startRadius() throws Exception {
		SecurityTables.reset();
		usersFile = File.createTempFile("radius-users", ".txt");
		// Each line is user:password:profile. The ghost user names the profile NoSuchProfile,
		// which the refusal test expects to be refused.
		Files.writeString(usersFile.toPath(), "# test users\njdoe:jdoe123:Administrator\nghost:ghost1:NoSuchProfile\n");
		int port;
		// Binding port 0 lets the system pick a free UDP port. The socket closes at once so the
		// stub can bind that same port.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			port = socket.getLocalPort();
		}
		// The stub gets the same port, shared secret and attribute type 25 that go into the
		// settings below, so the module's requests match what it answers.
		radius = new WsRadiusStubServer(usersFile.getPath(), port, "s3cret", 25);
		radius.startServer();
		savedParams = WsSecurityManagerImpl.getInstance().getRadiusParams();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("radius.hostname", "127.0.0.1");
		params.put("radius.port", port);
		params.put("radius.profile.attribute.type", 25);
		params.put("radius.shared.secret", "s3cret");
		WsSecurityManagerImpl.getInstance().setRadiusParams(params);
	}

	@AfterClass
	public static void stopRadius() throws Exception {
		radius.stop();
		WsSecurityManagerImpl.getInstance().setRadiusParams(savedParams);
		usersFile.delete();
		SecurityTables.drop();
	}

	private static LoginContext login(final String username, final String password) throws LoginException {
		final Map<String, String> options = new HashMap<String, String>();
		options.put("security.db.driver", SecurityTables.DRIVER);
		options.put("security.db.url", SecurityTables.URL);
		options.put("security.db.user", "root");
		options.put("security.db.password", "");
		Configuration config = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(WsRadiusLoginModule.class.getName(),
						LoginModuleControlFlag.REQUIRED, options) };
			}
		};
		// The callbacks are cast by position, so the module must ask for name, password and
		// hostname in that order. The password is handed over already passed through
		// SecurityTables.encrypt.
		CallbackHandler handler = new CallbackHandler() {
			@Override
			public void handle(Callback[] callbacks) {
				((NameCallback) callbacks[0]).setName(username);
				((PasswordCallback) callbacks[1]).setPassword(encrypt(password).toCharArray());
				((HostnameCallback) callbacks[2]).setHostname("127.0.0.1");
			}
		};
		// The Subject is given up front, so the test can check that logout removes its principals.
		LoginContext context = new LoginContext("security", new Subject(), handler, config);
		context.login();
		return context;
	}

	/** "ID:Profile:ExternalAuth" of the users with this name. */
	private static List<String> userRows(String username) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = SecurityTables.manager().openConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT ID, Profile, ExternalAuth FROM users WHERE Username='" + username + "'")) {
			while (rs.next()) {
				rows.add(rs.getInt(1) + ":" + rs.getInt(2) + ":" + rs.getBoolean(3));
			}
		}
		return rows;
	}

	@Test
	public void radiusLoginCreatesTheUserWithTheProfileTheServerNames() throws Exception {
		LoginContext context = login("jdoe", "jdoe123");
		WsAbstractLoginModule.WsUserPrincipal principal = context.getSubject()
				.getPrincipals(WsAbstractLoginModule.WsUserPrincipal.class).iterator().next();
		assertEquals("jdoe", principal.getName());
		// The Administrator profile from the users file comes back as profile ID 1. The user's row
		// reads ID 2, profile 1, external authentication true.
		assertEquals(1, principal.getProfileID());
		assertEquals(List.of("2:1:true"), userRows("jdoe"));

		context.logout();
		assertTrue(context.getSubject().getPrincipals().isEmpty());
		// A second login of the same user must reuse the existing row and not add another.
		login("jdoe", "jdoe123");
		assertEquals(List.of("2:1:true"), userRows("jdoe"));
	}

	@Test
	public void refusesWrongPasswordUnknownProfileAndInvalidLdapLogin() throws Exception {
		// A wrong password, a user absent from the file and a user with an unknown profile are
		// each refused, and no row is created for either unknown user.
		assertRefused("jdoe", "wrong");
		assertRefused("nobody", "jdoe123");
		assertRefused("ghost", "ghost1");
		assertEquals(List.of(), userRows("nobody"));
		assertEquals(List.of(), userRows("ghost"));
		// The LDAP module's static failure reason is set, so even valid RADIUS credentials are
		// refused. The finally block resets the shared field for every later login.
		WsLDAPLoginModule.failureReason = WsLDAPLoginModule.LDAPFailureReason.INVALID_LOGIN;
		try {
			assertRefused("jdoe", "jdoe123");
		} finally {
			WsLDAPLoginModule.failureReason = WsLDAPLoginModule.LDAPFailureReason.NONE;
		}
	}

	/**
	 * Passes only when login throws LoginException. fail raises an AssertionError, which this
	 * catch does not take.
	 */
	private static void assertRefused(String username, String password) {
		try {
			login(username, password);
			fail(username + " logged in");
		} catch (LoginException expected) {
		}
	}
}
