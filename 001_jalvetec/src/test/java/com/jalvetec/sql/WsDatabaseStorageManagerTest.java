/*
 * Runs the reflection-based object store against the MySQL test database with two nested types. In
 * Item, the annotated fields become columns, and its Properties go into a separate properties
 * table through the extended-data hooks. Part is a child object kept in its own table under its
 * parent's key. Each test starts and ends with all three tables dropped. The tests cover create,
 * add, matching queries, paging, ordering, update, replace and delete. They also check that
 * quoted, backslashed and non-ASCII values survive, and that with a non-MySQL vendor the store
 * leaves the transaction to the caller.
 */
package com.jalvetec.sql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * L2: the object store on MariaDB (127.0.0.1:3306, database test).
 * Tables: WsDatabaseStorageManagerTest$Item, ...$Itemprops and ...$Part.
 */
public class WsDatabaseStorageManagerTest {

	/**
	 * SqlRulesTest uses this URL too, so both classes work on the same database.
	 */
	static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

	public static class Part extends WsStorageObject {
		@SaveToDatabase
		private String label;

		public Part() {
		}

		Part(String key, String label) {
			setKey(key);
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	public static class Item extends WsStorageObject {
		@SaveToDatabase
		private String name;
		@SaveToDatabase
		private int amount;
		@SaveToDatabase
		private boolean active;
		@SaveToDatabase
		private Date created;
		@SaveToDatabase
		private Part part;
		/**
		 * Not annotated, so it is not a column. The four hooks below carry it to and from the
		 * properties table under this item's key.
		 */
		private Properties props = new Properties();

		public Item() {
		}

		Item(String key, String name, int amount, Part part) {
			setKey(key);
			this.name = name;
			this.amount = amount;
			// These values derive from the amount so that queries have known answers. Active is
			// true for even amounts. Created is 1700000000000 plus the amount in seconds, so
			// amount 1 gives 1700000001000. Color is c followed by the key.
			this.active = amount % 2 == 0;
			this.created = new Date(1700000000000L + amount * 1000L);
			this.part = part;
			props.setProperty("color", "c" + key);
		}

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAmount() { return amount; }
		public void setAmount(int amount) { this.amount = amount; }
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
		public Date getCreated() { return created; }
		public void setCreated(Date created) { this.created = created; }
		public Part getPart() { return part; }
		public void setPart(Part part) { this.part = part; }

		@Override
		public void addExtendedData(Connection c, WsDatabaseStorageManager sm) {
			sm.addProperties(c, Item.class, getKey(), props);
		}

		@Override
		public void loadExtendedData(Connection c, WsDatabaseStorageManager sm) {
			props = sm.getProperties(c, Item.class, getKey());
		}

		@Override
		public void updateExtendedData(Connection c, WsDatabaseStorageManager sm) {
			sm.updateProperties(c, Item.class, getKey(), props);
		}

		@Override
		public void deleteExtendedData(Connection c, WsDatabaseStorageManager sm) {
			sm.deleteProperties(c, Item.class, getKey());
		}
	}

	private Connection c;
	private WsDatabaseStorageManager sm = new WsDatabaseStorageManager();

	@Before
	public void setUp() throws SQLException {
		// Tables are dropped both before and after each test, so a test that fails midway leaves
		// nothing behind for the next.
		c = WsDatabaseManager.createManager("com.mysql.cj.jdbc.Driver", URL, "root", "").openConnection();
		dropTables();
	}

	@After
	public void tearDown() throws SQLException {
		dropTables();
		c.close();
	}

	private void dropTables() throws SQLException {
		try (Statement s = c.createStatement()) {
			for (String t : new String[] { "Item", "Itemprops", "Part" }) {
				// The table names hold a $ from the nested class names, so they are quoted with
				// backticks.
				s.execute("DROP TABLE IF EXISTS `WsDatabaseStorageManagerTest$" + t + "`");
			}
		}
	}

	/**
	 * Takes keys and values in turn. An odd count fails with ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	private static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) {
			p.setProperty(kv[i], kv[i + 1]);
		}
		return p;
	}

	private static List<String> names(List<Item> items) {
		List<String> names = new ArrayList<String>();
		for (Item i : items) {
			names.add(i.getName());
		}
		return names;
	}

	@Test
	public void objectsGoThroughTheirWholeLife() throws Exception {
		assertTrue(sm.createTable(c, Item.class));
		assertFalse("the table exists already", sm.createTable(c, Item.class));
		assertTrue(sm.createTable(c, Part.class));
		assertTrue(sm.createPropertiesTable(c, Item.class));

		assertTrue(sm.addObject(c, new Item("1", "alpha", 1, new Part("p1", "first"))));
		List<Item> more = new ArrayList<Item>();
		for (int i = 2; i <= 5; i++) {
			more.add(new Item(String.valueOf(i), "name" + i, i, new Part("p" + i, "part" + i)));
		}
		assertTrue(sm.addObjects(c, more));

		// The last argument is the parent key, and top-level items are looked up with an empty
		// one.
		Item one = sm.getObject(c, Item.class, "1", "");
		assertEquals("alpha", one.getName());
		assertEquals(1, one.getAmount());
		assertFalse(one.isActive());
		assertEquals(1700000001000L, one.getCreated().getTime());
		assertEquals("first", one.getPart().getLabel());
		assertEquals("the child is kept under its parent's key", "1", one.getPart().getParentKey());
		assertEquals("c1", one.props.getProperty("color"));

		// matching properties, paging and order
		assertEquals(Arrays.asList("name4"), names(sm.getObjects(c, Item.class, props("NAME", "name4"))));
		// A plain value matches by equality. '>=4' picks amounts 4 and 5, and ACTIVE 1 picks the
		// even amounts 2 and 4.
		assertEquals(Arrays.asList("name4", "name5"), names(sm.getObjects(c, Item.class, props("AMOUNT", ">=4"))));
		assertEquals(Arrays.asList("name2", "name4"), names(sm.getObjects(c, Item.class, props("ACTIVE", "1"))));
		// Offset 1, count 2, ordered by AMOUNT. The expected result implies the order 5, 4, 3, 2,
		// 1; skipping one and taking two gives name4 and name3.
		assertEquals(Arrays.asList("name4", "name3"), names(sm.getObjects(c, Item.class, new Properties(), 1, 2, "AMOUNT")));
		assertEquals(5, sm.getRowCount(c, Item.class, new Properties()));
		// Both conditions must hold: the LIKE drops alpha, and <=3 leaves name2 and name3.
		assertEquals(2, sm.getRowCount(c, Item.class, props("NAME", "LIKE 'name%'", "AMOUNT", "<=3")));
		assertTrue(sm.isObjectExists(c, Item.class, "3", ""));
		// The parent key takes part in the lookup, so the same key under another parent is not
		// found.
		assertFalse(sm.isObjectExists(c, Item.class, "3", "other"));

		// updates: one object, a list, and by matching properties
		one.setName("ALPHA");
		one.getPart().setLabel("FIRST");
		one.props.setProperty("color", "red");
		// Updating the item also carries the changed Part label and the changed property.
		assertTrue(sm.updateObject(c, one));
		one = sm.getObject(c, Item.class, "1", "");
		assertEquals("ALPHA", one.getName());
		assertEquals("FIRST", one.getPart().getLabel());
		assertEquals("red", one.props.getProperty("color"));

		// Two conditions joined by AND pick amounts 2 and 3, which become 20 and 30 once
		// multiplied by ten.
		List<Item> two = sm.getObjects(c, Item.class, props("AMOUNT", "<=3AND>=2"));
		for (Item i : two) {
			i.setAmount(i.getAmount() * 10);
		}
		assertTrue(sm.updateObjects(c, Item.class, two));
		assertEquals(Arrays.asList("name2", "name3"), names(sm.getObjects(c, Item.class, props("AMOUNT", ">=20"))));

		Item five = sm.getObject(c, Item.class, "5", "");
		five.setName("five's");
		five.setActive(true);
		// Here the matching properties choose the row. The reloaded item keeps its created time,
		// 1700000005000 for amount 5.
		assertTrue(sm.updateObject(c, five, props("OBJECTKEY", "5")));
		five = sm.getObject(c, Item.class, "5", "");
		assertEquals("quotes are escaped once", "five's", five.getName());
		assertTrue(five.isActive());
		assertEquals(1700000005000L, five.getCreated().getTime());

		// deletes
		assertTrue(sm.deleteObject(c, one));
		assertFalse(sm.isObjectExists(c, Item.class, "1", ""));
		assertTrue("its properties went with it", sm.getProperties(c, Item.class, "1").isEmpty());
		assertFalse("nothing left to delete", sm.deleteObject(c, one));
		assertTrue(sm.deleteObjects(c, Item.class, props("AMOUNT", ">=20")));
		// After deleting items 1, 20 and 30, amounts 5 and 4 remain. With -1 and 0, both come
		// back, in descending AMOUNT order.
		assertEquals(Arrays.asList("five's", "name4"), names(sm.getObjects(c, Item.class, new Properties(), -1, 0, "AMOUNT")));
	}

	@Test
	public void valuesAndPropertiesAreStoredAsGiven() throws Exception {
		assertTrue(sm.createTable(c, Item.class));
		assertTrue(sm.createTable(c, Part.class));
		assertTrue(sm.createPropertiesTable(c, Item.class));
		Item lab = new Item("1", "O'Neil's lab C:\\data", 1, new Part("p1", "first"));
		// Cleared so the item is first stored with no properties, and the update below must add
		// one.
		lab.props.clear();
		assertTrue(sm.addObject(c, lab));
		assertTrue(sm.addObject(c, new Item("2", "Z\u00fcrich", 2, new Part("p2", "second"))));

		assertEquals("a bound value goes in as given", "O'Neil's lab C:\\data", sm.getObject(c, Item.class, "1", "").getName());
		assertEquals("a non-ASCII match keeps its order by", Arrays.asList("Z\u00fcrich"),
				names(sm.getObjects(c, Item.class, props("NAME", "Z\u00fcrich"), -1, 0, "AMOUNT")));

		lab.props.setProperty("size", "L");
		assertTrue(sm.updateObject(c, lab));
		assertEquals("an object with no properties gets its update's", "L", sm.getObject(c, Item.class, "1", "").props.getProperty("size"));

		// The same value with a quote and a backslash is used to match for reading, counting and
		// updating.
		Properties match = props("NAME", "O'Neil's lab C:\\data");
		assertEquals("a matched value goes in as given", 1, sm.getObjects(c, Item.class, match).size());
		assertEquals(1, sm.getRowCount(c, Item.class, match));
		lab.setName("it's C:\\");
		assertTrue(sm.updateObject(c, lab, match));
		assertEquals("it's C:\\", sm.getObject(c, Item.class, "1", "").getName());
		// The new items have no Part, and replaceObjects sends both as one batch.
		assertTrue(sm.replaceObjects(c, Item.class, new Vector<Item>(Arrays.asList(new Item("3", "ANDES", 3, null), new Item("4", "4's C:\\", 4, null)))));
		assertEquals("a batch binds its values", "4's C:\\", sm.getObject(c, Item.class, "4", "").getName());
		assertEquals("AND inside a word is no operator", Arrays.asList("ANDES"), names(sm.getObjects(c, Item.class, props("NAME", "ANDES"))));
		// BETWEEN's own AND is not split either, and amounts 2 and 3 match.
		assertEquals(2, sm.getRowCount(c, Item.class, props("AMOUNT", "BETWEEN 2 AND 3")));
		assertTrue(sm.dirtyDeleteObjects(c, Item.class, props("NAME", "4's C:\\")));
		assertFalse(sm.isObjectExists(c, Item.class, "4", ""));
	}

	/** On a vendor other than MySQL the store leaves the caller's own transaction to it. */
	@Test
	public void theCallersTransactionIsLeftToIt() throws Exception {
		assertTrue(sm.createTable(c, Item.class));
		assertTrue(sm.createPropertiesTable(c, Item.class));
		// With auto-commit off, every change below stays in the caller's open transaction.
		c.setAutoCommit(false);
		try {
			// The vendor is static and is switched while the connection stays MySQL, so only the
			// store's own transaction handling changes.
			WsDatabaseStorageManager.setDatabaseVendor(DatabaseVendor.POSGRESQL);
			assertTrue(sm.addObject(c, new Item("1", "a", 1, null)));
			// The String overload matches nothing and returns false, and the earlier insert must
			// still be there afterwards.
			assertFalse("nothing matched", sm.dirtyDeleteObjects(c, Item.class, "none"));
			assertTrue(sm.isObjectExists(c, Item.class, "1", ""));
			// Updating the properties of a missing key must not undo the insert either.
			sm.updateProperties(c, Item.class, "none", props("size", "L"));
			assertTrue(sm.isObjectExists(c, Item.class, "1", ""));
			WsDatabaseStorageManager.setDatabaseVendor(DatabaseVendor.ORACLE);
			assertTrue(sm.addProperties(c, Item.class, "2", props("size", "M")));
			// The rollback removes the item, showing the store neither committed nor rolled back
			// on its own.
			c.rollback();
			assertFalse("the caller's rollback takes it all back", sm.isObjectExists(c, Item.class, "1", ""));
		} finally {
			// Restores the shared static vendor and auto-commit even when an assertion fails.
			WsDatabaseStorageManager.setDatabaseVendor(DatabaseVendor.MYSQL);
			c.setAutoCommit(true);
		}
	}
}
