/*
 * Checks that a storage handler adds, updates and deletes Note rows in the database its handler
 * connects to, and calls its listeners once for each change that succeeded and never for one that
 * was refused. setUp builds the handler, drops and recreates the Note table, then registers a
 * listener that writes each event as text into the events list. The test compares that whole list
 * at the end, so both the count and the order of notifications are checked.
 */
package com.jalvetec.storage;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.jalvetec.sql.SaveToDatabase;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;

/**
 * L3: a storage handler on MariaDB tells its listeners of each change. Table: WsAbstractStorageHandlerTest$Note.
 */
public class WsAbstractStorageHandlerTest {

	public static class Note extends WsStorageObject {
		/**
		 * Marks text as the stored column; the getText checks after each update read it back from
		 * the table.
		 */
		@SaveToDatabase
		private String text;

		public Note() {
		}

		Note(String key, String text) {
			setKey(key);
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	static class NotesHandler extends WsAbstractStorageHandler {
		NotesHandler() throws SQLException {
			super("com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/test", "root", "");
		}

		Connection connect() throws SQLException {
			return databaseManager.openConnection();
		}

		/**
		 * Reads the row in its own connection, which is closed on return; the test expects null
		 * once the row is deleted.
		 */
		Note get(String key) throws Exception {
			try (Connection c = connect()) {
				return storageManager.getObject(c, Note.class, key, "");
			}
		}
	}

	private NotesHandler handler;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		handler = new NotesHandler();
		// Dropping first means createTable starts from no table, even after a run that stopped
		// before tearDown.
		dropTable();
		try (Connection c = handler.connect()) {
			assertTrue(new com.jalvetec.sql.WsDatabaseStorageManager().createTable(c, Note.class));
		}
		handler.addStorageListener(new StorageListener() {
			public <T extends WsStorageObject> void storageNotification(EventType type, T t) {
				events.add(type + " " + t.getKey());
			}

			public <T extends WsStorageObject> void storageNotification(EventType type, List<T> t) {
				events.add(type + " list of " + t.size());
			}
		});
	}

	@After
	public void tearDown() throws SQLException {
		dropTable();
	}

	private void dropTable() throws SQLException {
		try (Connection c = handler.connect(); Statement s = c.createStatement()) {
			// Backticks are needed because the table name, taken from the nested class's binary
			// name, contains a dollar sign.
			s.execute("DROP TABLE IF EXISTS `WsAbstractStorageHandlerTest$Note`");
		}
	}

	@Test
	public void listenersHearOfEachChange() throws Exception {
		Note a = new Note("a", "one");
		Note b = new Note("b", "two");
		assertTrue(handler.addObject(a));
		assertTrue(handler.addObject(b));
		// The refused duplicate must add no event: the expected list has a single "Add a".
		assertFalse("a duplicate is refused", handler.addObject(new Note("a", "again")));

		a.setText("ONE");
		assertTrue(handler.updateObject(a));
		assertEquals("ONE", handler.get("a").getText());
		b.setText("TWO");
		// A list update gives one "Update list of 2" event, not one event per object.
		assertTrue(handler.updateObjects(Arrays.asList(a, b)));
		assertEquals("TWO", handler.get("b").getText());

		assertTrue(handler.deleteObject(a));
		assertNull(handler.get("a"));
		assertFalse("nothing to delete", handler.deleteObject(a));

		assertEquals(Arrays.asList("Add a", "Add b", "Update a", "Update list of 2", "Delete a"), events);
	}
}
