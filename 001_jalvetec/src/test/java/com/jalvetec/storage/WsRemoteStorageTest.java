/*
 * Registers a remote storage server in an HTTP test server and connects storage clients to it,
 * each over its own login session. It checks that a change made through one client reaches every
 * registered client, and that a registration ends at unregister and at logout. Each client adds
 * itself as its own listener and records events in a list. The notification thread writes that
 * list while the test thread polls it with await. setUp recreates the Note table in the
 * SecurityTables database before registering the server; tearDown closes the HTTP server, then
 * drops the table.
 */
package com.jalvetec.storage;

import static com.jalvetec.net.http.HttpTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvetec.net.http.HttpTestServer;
import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.security.SecurityTables;
import com.jalvetec.sql.WsDatabaseStorageManager;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;
import com.jalvetec.util.ID;
import com.jalvetec.storage.WsAbstractStorageHandlerTest.Note;
import com.jalvetec.util.OpCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * L10: remote storage clients on their own sessions change notes through the
 * server and are told of every change. Table: WsAbstractStorageHandlerTest$Note.
 */
public class WsRemoteStorageTest {

	static final ID SERVER_ID = new ID(Integer.valueOf(7001));
	static final ID CLIENT_ID = new ID(Integer.valueOf(7002));
	static final OpCode NOTES = new OpCode("Notes");

	static class NotesServer extends WsAbstractRemoteStorageServer {
		NotesServer() throws SQLException {
			super(SecurityTables.DRIVER, SecurityTables.URL, "root", "");
		}

		/**
		 * Returns the same ID that each client gives from getRemoteAppID.
		 */
		public ID getAppID() {
			return SERVER_ID;
		}
	}

	static class NotesClient extends WsAbstractRemoteStorageClient implements StorageListener {
		/**
		 * CopyOnWriteArrayList lets await read the list while notifications are still being added
		 * to it.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		NotesClient(WsHttpClient httpClient) {
			super(httpClient);
			// Because it listens from construction on, a client also records its own changes, as
			// the shared expected list requires.
			addStorageListener(this);
		}

		public ID getAppID() {
			return CLIENT_ID;
		}

		public ID getRemoteAppID() {
			return SERVER_ID;
		}

		protected OpCode getRegistrationOpCode() {
			return NOTES;
		}

		public void onError(WsHttpClient client, Object error) {
		}

		public <T extends WsStorageObject> void storageNotification(EventType type, T t) {
			// The cast holds because only Note objects pass through these clients.
			events.add(type + " " + t.getKey() + " " + ((Note) t).getText());
		}

		public <T extends WsStorageObject> void storageNotification(EventType type, List<T> t) {
			events.add(type + " list of " + t.size());
		}
	}

	private HttpTestServer http;
	private NotesServer notes;

	@Before
	public void setUp() throws Exception {
		http = new HttpTestServer("admin:admin:Administrator");
		notes = new NotesServer();
		dropTable();
		try (Connection c = SecurityTables.manager().openConnection()) {
			assertTrue(new WsDatabaseStorageManager().createTable(c, Note.class));
		}
		http.server.register(notes);
	}

	@After
	public void tearDown() throws Exception {
		http.close();
		dropTable();
	}

	private static void dropTable() throws SQLException {
		try (Connection c = SecurityTables.manager().openConnection(); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS `WsAbstractStorageHandlerTest$Note`");
		}
	}

	@Test
	public void eachClientSeesTheOtherClientsChanges() throws Exception {
		final NotesClient a = new NotesClient(http.login("admin", "admin"));
		final NotesClient b = new NotesClient(http.login("admin", "admin"));

		assertTrue(a.addObject(new Note("n1", "one"), NOTES));
		assertTrue(await(() -> b.events.contains("Add n1 one")));
		assertTrue(b.updateObject(new Note("n1", "ONE"), NOTES));
		assertTrue(await(() -> a.events.contains("Update n1 ONE")));
		assertTrue(a.updateObjects(Arrays.asList(new Note("n1", "1")), NOTES));
		assertTrue(b.deleteObject(new Note("n1", "1"), NOTES));
		assertFalse("nothing left to delete", a.deleteObject(new Note("n1", "1"), NOTES));

		List<String> all = Arrays.asList("Add n1 one", "Update n1 ONE", "Update list of 1", "Delete n1 1");
		// equals demands the same four events in the same order in both lists, so a duplicate or a
		// missed notification fails.
		assertTrue(await(() -> a.events.equals(all) && b.events.equals(all)));
	}

	@Test
	public void registrationsEndAtUnregisterAndAtLogout() throws Exception {
		WsHttpClient first = http.login("admin", "admin");
		WsHttpClient second = http.login("admin", "admin");
		final NotesClient a = new NotesClient(first);
		final NotesClient b = new NotesClient(second);
		// One registration per client, made when each NotesClient is built.
		assertEquals(2, notes.storageClients.size());

		b.unregister();
		// Added while b is unregistered, so b must never hear of it.
		assertTrue(a.addObject(new Note("n2", "two"), NOTES));
		b.register();
		assertEquals(2, notes.storageClients.size());

		second.logout();
		// Logging out the second session drops b's registration; the one left belongs to the first
		// session.
		assertEquals(1, notes.storageClients.size());
		assertEquals(http.session(first), notes.storageClients.get(0).sessionId);
		assertTrue(a.deleteObject(new Note("n2", "two"), NOTES));
		assertTrue(await(() -> a.events.size() == 2));
		// Waits three more poll intervals so that a late extra event to a, or any event to b,
		// would show up.
		Thread.sleep(3 * WsHttpClient.POLL_INTERVAL);
		assertEquals(Arrays.asList("Add n2 two", "Delete n2 two"), a.events);
		assertEquals("b unregistered, then logged out", Arrays.asList(), b.events);
	}
}
