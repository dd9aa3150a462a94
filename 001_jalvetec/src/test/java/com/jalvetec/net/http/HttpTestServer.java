/*
 * Sets up and tears down a live security server for HTTP tests, in an order that close undoes step
 * by step. The constructor writes the RADIUS users to a temp file, starts the RADIUS server on a
 * free UDP port, points the security manager at it and sends every JAAS login through
 * WsRadiusLoginModule before the HTTP server starts. login records each client and the session it
 * opened, so tests can address pushes to one session. close logs those clients out, stops both
 * servers and restores the earlier RADIUS settings and JAAS configuration.
 */
package com.jalvetec.net.http;

import static org.junit.Assert.assertTrue;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.security.SecurityTables;
import com.jalvetec.security.WsLiveUser;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.auth.WsRadiusLoginModule;
import com.jalvetec.stubs.radius.WsRadiusStubServer;
import com.jalvetec.util.ID;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

/**
 * The security server of the tests: fresh security tables on the test
 * database, the RADIUS stand-in with the given "user:password:profile" lines,
 * JAAS set to the RADIUS login module, and a WsHttpServer on a free loopback
 * port hosting the security manager.
 */
public class HttpTestServer {

	public final WsHttpServer server;

	public final int httpPort;

	private final WsRadiusStubServer radius;
	private final File usersFile;
	/**
	 * The manager's RADIUS parameters as they were before the constructor changed them; close puts
	 * them back so later tests see the original settings.
	 */
	private final Map<String, Object> savedRadiusParams;
	private final List<WsHttpClient> clients = new ArrayList<WsHttpClient>();
	/**
	 * Session ID of each client, filled by login; a client whose login added no new live user has
	 * no entry, and session then returns null.
	 */
	private final Map<WsHttpClient, ID> sessions = new HashMap<WsHttpClient, ID>();

	public HttpTestServer(String... radiusUsers) throws Exception {
		SecurityTables.reset();
		usersFile = File.createTempFile("radius-users", ".txt");
		Files.writeString(usersFile.toPath(), String.join("\n", radiusUsers) + "\n");
		int port;
		// Binding port 0 lets the system pick a free UDP port; the socket is closed again so the
		// RADIUS server can bind that port itself.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			port = socket.getLocalPort();
		}
		radius = new WsRadiusStubServer(usersFile.getPath(), port, "testing123", 25);
		radius.startServer();
		WsSecurityManagerImpl security = WsSecurityManagerImpl.getInstance();
		savedRadiusParams = security.getRadiusParams();
		// A copy, so the saved map keeps the old host and port while only the copy is changed.
		Map<String, Object> params = new HashMap<String, Object>(savedRadiusParams);
		params.put("radius.hostname", "127.0.0.1");
		params.put("radius.port", port);
		security.setRadiusParams(params);
		// Every JAAS login name gets one REQUIRED entry for WsRadiusLoginModule, so any JAAS
		// LoginContext in this JVM uses only that module.
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(WsRadiusLoginModule.class.getName(),
						LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>()) };
			}
		});
		try (ServerSocket socket = new ServerSocket(0)) {
			httpPort = socket.getLocalPort();
		}
		server = new WsHttpServer("127.0.0.1", httpPort);
		server.register(security);
		server.start();
	}

	/** A client logged in as this user; logged out by close(). */
	public WsHttpClient login(String username, String password) {
		WsHttpClient client = new WsHttpClient("http://127.0.0.1:" + httpPort);
		// The live users before and after the login are compared, and each user not in the earlier
		// list is taken as this client's session; this is only right when no other login runs at
		// the same time.
		List<WsLiveUser> before = WsSecurityManagerImpl.getInstance().getLiveUsers();
		assertTrue(username + " logged in", client.login(username, password));
		for (WsLiveUser user : WsSecurityManagerImpl.getInstance().getLiveUsers()) {
			if (!before.contains(user)) {
				sessions.put(client, user.getSession());
			}
		}
		clients.add(client);
		return client;
	}

	/** The session the server opened at this client's login. */
	public ID session(WsHttpClient client) {
		return sessions.get(client);
	}

	public void close() throws Exception {
		// Clients log out while the server is still running, before it and the RADIUS server stop.
		for (WsHttpClient client : clients) {
			client.logout();
		}
		server.stop();
		radius.stop();
		WsSecurityManagerImpl.getInstance().setRadiusParams(savedRadiusParams);
		Configuration.setConfiguration(null);
		usersFile.delete();
		SecurityTables.drop();
	}

	/** Waits up to 5 s for the condition (the clients poll for pushed messages). */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		// Checks every 50 ms until 5000 ms have passed; the final call after the loop gives the
		// condition one last chance, so a condition that turns true right at the deadline still
		// counts.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (condition.call()) {
				return true;
			}
		}
		return condition.call();
	}
}
