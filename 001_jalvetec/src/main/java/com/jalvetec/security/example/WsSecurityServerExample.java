package com.jalvetec.security.example;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.security.WsLiveUser;
import com.jalvetec.security.WsProfile;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.security.admin.sql.WsSecurityDatabaseInitializer;
import com.jalvetec.security.auth.WsLDAPLoginModule;
import com.jalvetec.security.auth.WsRadiusLoginModule;
import com.jalvetec.stubs.radius.WsRadiusStubServer;
import com.jalvetec.ui.admin.WsUsersListener;
import com.jalvetec.util.ID;
import com.jalvetec.util.Payload;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

/**
 * The security server and its administration client in one program. The
 * server: the security tables on the database of the "security.db.*" settings
 * (default MariaDB 127.0.0.1:3306/test, user root), the RADIUS stand-in on the
 * "radius.port" (default 1812) knowing the user admin/admin, JAAS logins
 * through the LDAP module (no LDAP server here, so it stands aside) and the
 * RADIUS module, and the security manager on an HTTP server. The client logs
 * in as admin, adds a profile and a user, lists users, live users and the
 * audit trail, and removes what it added; its listener prints the changes the
 * server pushes.
 * <p/>
 * Usage: WsSecurityServerExample [HTTP port, default 8080]
 */
public class WsSecurityServerExample {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;

		WsSecurityManagerImpl security = WsSecurityManagerImpl.getInstance();
		// The tables must exist before the manager's first audit row or admin operation.
		new WsSecurityDatabaseInitializer(security.getDatabaseManager()).initialize();
		File radiusUsers = File.createTempFile("radius-users", ".txt");
		radiusUsers.deleteOnExit();
		// One user per line as user:password:profile; admin here gets profile Administrator.
		Files.writeString(radiusUsers.toPath(), "admin:admin:Administrator\n");
		// The stub takes the manager's own port, secret and attribute type, so the RADIUS login
		// module reaches it.
		Map<String, Object> radius = security.getRadiusParams();
		WsRadiusStubServer radiusServer = new WsRadiusStubServer(radiusUsers.getPath(),
				(Integer) radius.get(WsSecurityManagerImpl.RADIUS_PORT),
				(String) radius.get(WsSecurityManagerImpl.RADIUS_SHARED_SECRET),
				(Integer) radius.get(WsSecurityManagerImpl.RADIUS_PROFILE_ATTRIBUTE_TYPE));
		radiusServer.startServer();
		// Every entry name gets these modules: LDAP is OPTIONAL, so its failure is ignored; RADIUS
		// is REQUIRED and must succeed.
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				Map<String, Object> options = new HashMap<String, Object>();
				return new AppConfigurationEntry[] {
						new AppConfigurationEntry(WsLDAPLoginModule.class.getName(), LoginModuleControlFlag.OPTIONAL, options),
						new AppConfigurationEntry(WsRadiusLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, options) };
			}
		});
		WsHttpServer server = new WsHttpServer("127.0.0.1", port);
		server.register(security);
		server.start();

		WsHttpClient client = new WsHttpClient("http://127.0.0.1:" + port);
		// Goes through JAAS to the RADIUS stub server, which knows admin/admin from the file
		// above.
		if (client.login("admin", "admin")) {
			WsSecurityAdminClient admin = WsSecurityAdminClient.getInstance();
			admin.setHttpClient(client);
			admin.addUsersListener(new WsUsersListener() {
				public void userAdded(WsUserDetails user) {
					System.out.println("Pushed: user added: " + user.getUsername());
				}

				public void userRemoved(WsUserDetails user) {
					System.out.println("Pushed: user removed: " + user.getUsername());
				}

				public void userUpdated(WsUserDetails user) {
					System.out.println("Pushed: user updated: " + user.getUsername());
				}

				public void userLoggedIn(WsLiveUser user) {
					System.out.println("Pushed: logged in: " + user);
				}

				public void userLoggedOut(ID sessionID) {
					System.out.println("Pushed: logged out: session " + sessionID);
				}
			});

			WsProfile profile = new WsProfile(null, "Operators");
			profile.addOpCode(WsAdminOpcodes.OPCODE_GET_USER);
			// The returned profile carries the ID the new user is given below.
			profile = (WsProfile) admin.addProfile(profile);
			WsUserDetails user = new WsUserDetails(null, "operator");
			user.setProfileID(profile.getProfileID());
			// Stored encrypted with the manager's WsPasswordEncDec, the form login expects.
			user.setPassword(security.getPasswordEncDec().encryptPassword("operator"));
			user = (WsUserDetails) admin.addUser(user);

			System.out.println("Current user: " + admin.getCurrentUserDetails(false) + ", profile " + admin.getCurrentUserProfile(false));
			System.out.println("Users: " + admin.getUser(null));
			System.out.println("Profiles: " + admin.getProfile(null));
			System.out.println("Live users: " + ((Payload) admin.getLiveUsers()).getData());
			System.out.println("Audit trail: " + admin.getAuditTrail(0, 5));

			admin.removeUser(user);
			admin.removeProfile(profile);
			// Lets the client's polling pick up and print the pushed changes before logging out.
			Thread.sleep(1000);
			client.logout();
		} else {
			System.out.println("Login refused");
		}
		// The HTTP server stops before the RADIUS stub server it logs in through.
		server.stop();
		radiusServer.stop();
	}
}
