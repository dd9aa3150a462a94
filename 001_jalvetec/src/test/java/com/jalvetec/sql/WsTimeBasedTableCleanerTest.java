/*
 * Checks the time-based table cleaner on a MySQL table of five rows aged 10, 5, 4, 2 and 0 days,
 * keeping three days. One monitor pass must write the three older rows to a single CSV file in a
 * temp directory and delete them, and a second pass must find nothing more. Another test moves the
 * cutoff on each call to show that the delete reuses the export's cutoff, and it also checks CSV
 * quoting. The last test checks that bad table settings are refused.
 */
package com.jalvetec.sql;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * L4: rows older than days2keep are exported to CSV and deleted. Table: tbc_test_samples.
 */
public class WsTimeBasedTableCleanerTest {

	private static final String TABLE = "tbc_test_samples";
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private WsTimeBasedTableCleaner cleaner;
	private Connection c;
	private File exportDir;

	@Before
	public void setUp() throws Exception {
		exportDir = Files.createTempDirectory("tbc").toFile();
		cleaner = new WsTimeBasedTableCleaner("com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/test", "root", "", 60000L, exportDir.getPath());
		// The connection is opened through the cleaner's own database manager.
		c = cleaner.databaseManager.openConnection();
		try (Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS " + TABLE);
			s.execute("CREATE TABLE " + TABLE + " (ID INT PRIMARY KEY, SAMPLED DATETIME, NOTE VARCHAR(20))");
		}
		long now = System.currentTimeMillis();
		long[] ages = { 10 * DAY, 5 * DAY, 4 * DAY, 2 * DAY, 0 };
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + TABLE + " VALUES (?,?,?)")) {
			for (int i = 0; i < ages.length; i++) {
				ps.setInt(1, i);
				ps.setTimestamp(2, new Timestamp(now - ages[i]));
				ps.setString(3, "n" + i);
				ps.executeUpdate();
			}
		}
	}

	@After
	public void tearDown() throws Exception {
		try (Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS " + TABLE);
		}
		c.close();
		for (File f : exportDir.listFiles()) {
			f.delete();
		}
		exportDir.delete();
	}

	@Test
	public void oldRowsAreExportedAndDeleted() throws Exception {
		cleaner.addTable(TABLE, "SAMPLED", 3);
		cleaner.monitor();

		File[] files = exportDir.listFiles();
		assertEquals(1, files.length);
		// The name is the database name test from the URL, then the table name and twelve digits.
		assertTrue(files[0].getName(), files[0].getName().matches("test_" + TABLE + "_\\d{12}\\.csv"));
		List<String> lines = Files.readAllLines(files[0].toPath());
		// A header line plus rows 0, 1 and 2.
		assertEquals(4, lines.size());
		assertEquals("ID,SAMPLED,NOTE", lines.get(0));
		for (int i = 0; i < 3; i++) {
			assertTrue(lines.get(i + 1), lines.get(i + 1).startsWith(i + ","));
			assertTrue(lines.get(i + 1), lines.get(i + 1).endsWith(",n" + i));
		}

		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT ID FROM " + TABLE + " ORDER BY ID")) {
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			assertTrue(rs.next());
			assertEquals(4, rs.getInt(1));
			assertFalse(rs.next());
		}

		cleaner.monitor();
		assertEquals("nothing more to export", 1, exportDir.listFiles().length);
	}

	/** The delete keeps the export's cutoff; a value with a comma, quote or line break stays one CSV field. */
	@Test
	public void deletedRowsAreTheExportedOnes() throws Exception {
		try (Statement s = c.createStatement()) {
			s.execute("UPDATE " + TABLE + " SET NOTE='a,\"b\"\r\nc' WHERE ID=1");
		}
		// The first call returns the normal cutoff, three days back. A second call would move it
		// one day later, to two days back, and the delete would then also take row 3, which is
		// just over two days old. Row 3 surviving shows the cutoff is computed once and serves
		// both the export and the delete.
		cleaner = new WsTimeBasedTableCleaner("com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/test", "root", "", 60000L, exportDir.getPath()) {
			int calls;

			@Override
			protected long createStartTimeMillis(int days2keep) {
				return super.createStartTimeMillis(days2keep) + DAY * calls++;
			}
		};
		cleaner.addTable(TABLE, "SAMPLED", 3);
		cleaner.monitor();
		String csv = new String(Files.readAllBytes(exportDir.listFiles()[0].toPath()));
		// The note becomes one quoted field with its quotes doubled, and each row ends with CRLF.
		assertTrue(csv, csv.contains(",\"a,\"\"b\"\"\r\nc\"\r\n2,"));
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT MIN(ID) FROM " + TABLE)) {
			assertTrue(rs.next());
			assertEquals("the 2-day-old row stays", 3, rs.getInt(1));
		}
	}

	@Test
	public void badTableSettingsAreRefused() throws Exception {
		try {
			cleaner.addTable(TABLE, "SAMPLED", 0);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// A missing table must fail with some exception other than IllegalArgumentException, and
		// its message must name the table. The AssertionError from fail is not an Exception, so
		// the last catch does not swallow it.
		try {
			cleaner.addTable("tbc_test_missing", "SAMPLED", 3);
			fail();
		} catch (IllegalArgumentException e) {
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("tbc_test_missing"));
		}
	}
}
