/*
 * Restores a zip backup into the MySQL test database through a handler subclass. The subclass only
 * drops the two test tables instead of recreating the database, and it passes backup lines through
 * unchanged. setUp writes the zip under the name the restore derives from a date. The zip holds a
 * schema file, 10,001 insert lines, and a blob table file whose #BLOB line the test's listener
 * turns into an UPDATE. The tests check restored rows, blobs, progress events and removal of the
 * table file. They then check that a missing backup, a failed recreation, a missing schema file
 * and a duplicate key each make restore return false.
 */
package com.jalvetec.sql.restore;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.jalvetec.sql.DatabaseVendor;
import com.jalvetec.util.WsProgressListener;

/**
 * L5: restore of a zip backup into MariaDB. Tables: drt_test_rows, drt_test_blobs.
 */
public class WsDatabaseRestoreHandlerTest {

	// one more than the restore's batch of 10,000 lines
	private static final int ROWS = 10001;

	static class Restorer extends WsDatabaseRestoreHandler {
		Restorer(String schema) throws SQLException {
			super(DatabaseVendor.MYSQL, "127.0.0.1", 3306, "com.mysql.cj.jdbc.Driver", "test", "root", "", new String[] { schema });
		}

		@Override
		protected String createUrl() {
			// With this MySQL driver option, batched inserts are rewritten into multi-row
			// statements.
			return "jdbc:" + dbType.getJdbcName() + "://" + hostname + ":" + port + "/" + database + "?rewriteBatchedStatements=true";
		}

		@Override
		protected String handleBackupLine(String line) {
			return line;
		}

		@Override
		protected void recreateDatabase() throws SQLException {
			// Only drops the two test tables. dropTables closes the connection opened here.
			dropTables(connect());
		}

		Connection connect() throws SQLException {
			return databaseManager.openConnection();
		}
	}

	private File dir;
	private Restorer restorer;

	/**
	 * Closes the connection it is given, even when the drop fails, so callers pass in a fresh one.
	 */
	static void dropTables(Connection c) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS drt_test_rows, drt_test_blobs");
		} finally {
			c.close();
		}
	}

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("drt").toFile();
		// The schema path names schema.ddl in the same directory that holds the zip.
		restorer = new Restorer(dir + File.separator + "schema.ddl");
		Date date = new Date(1700000000000L);
		// The file name comes from the date. A restore with this same date finds this zip, and
		// date 0 finds none.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(WsRestoreUtils.getBackupFileName(dir.getPath(), "test", date)))) {
			put(zip, "schema.ddl", "CREATE TABLE drt_test_rows (ID INT PRIMARY KEY, NAME VARCHAR(20));\n"
					+ "CREATE TABLE drt_test_blobs (ID INT, NAME VARCHAR(20), DATA BLOB, PRIMARY KEY (ID, NAME));\n");
			StringBuilder rows = new StringBuilder();
			for (int i = 1; i <= ROWS; i++) {
				rows.append("INSERT INTO drt_test_rows VALUES (").append(i).append(",'r").append(i).append("')\n");
			}
			put(zip, "drt_test_rows.sql", rows.toString());
			// Both rows start with a NULL blob. The #BLOB line names the table, the column, the
			// blob file and the key pairs ID=7 and NAME=b of the row to fill.
			put(zip, "drt_test_blobs.sql", "INSERT INTO drt_test_blobs VALUES (7,'a',NULL)\nINSERT INTO drt_test_blobs VALUES (7,'b',NULL)\n"
					+ "#BLOB drt_test_blobs,DATA,blob7.bin,ID=7,NAME=b\n");
			put(zip, "blob7.bin", "blob bytes");
		}
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	@After
	public void tearDown() throws Exception {
		dropTables(restorer.connect());
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	@Test
	public void backupIsRestoredWithItsBlobsAndProgress() throws Exception {
		final List<String> events = new ArrayList<String>();
		// An array so the anonymous listener can increment it.
		final int[] progress = new int[1];
		restorer.addProgressListener(new WsProgressListener() {
			public void start(String message, int max) {
				events.add("start " + max);
			}

			public void progressUpdate(String message, long current, long maxOfCurrent, long overall, long maxOfOverall) {
				progress[0]++;
				assertTrue(overall <= maxOfOverall);
			}

			public void end(String reason, boolean success) {
				events.add("end " + success);
			}
		});
		restorer.setRestoreListener(new DatabaseRestoreListener() {
			public void restoreBlob(Connection c, String table, String keyOrColumn, String blobFilePath, String[] columns, String[] values) throws Exception {
				// For the #BLOB line this builds UPDATE drt_test_blobs SET DATA=? WHERE 1=1 AND
				// ID=? AND NAME=?. The bytes take index 1 and the key values follow from index 2.
				StringBuilder sql = new StringBuilder("UPDATE " + table + " SET " + keyOrColumn + "=? WHERE 1=1");
				for (String column : columns) {
					sql.append(" AND ").append(column).append("=?");
				}
				try (PreparedStatement s = c.prepareStatement(sql.toString())) {
					s.setBytes(1, Files.readAllBytes(new File(blobFilePath).toPath()));
					for (int i = 0; i < values.length; i++) {
						s.setString(i + 2, values[i]);
					}
					assertEquals(1, s.executeUpdate());
				}
			}
		});

		assertTrue(restorer.restore(new Date(1700000000000L), dir.getPath()));

		assertEquals("[start 200, end true]", events.toString());
		// More progress updates than insert lines, so progress is reported as lines are restored.
		assertTrue(progress[0] > ROWS);
		try (Connection c = restorer.connect(); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT COUNT(*), MAX(ID) FROM drt_test_rows");
			rs.next();
			assertEquals("every backup line is restored", ROWS, rs.getInt(1));
			assertEquals(ROWS, rs.getInt(2));
			// Ordered by NAME, row a keeps its NULL and row b holds the file's bytes.
			rs = s.executeQuery("SELECT NAME, DATA FROM drt_test_blobs ORDER BY NAME");
			assertTrue(rs.next());
			assertNull(rs.getBytes(2));
			assertTrue(rs.next());
			assertEquals("the blob goes into the row its col=val pairs name", "blob bytes", new String(rs.getBytes(2), StandardCharsets.UTF_8));
		}
		assertFalse("the restored table file is removed", new File(dir, "drt_test_rows.sql").exists());
	}

	@Test
	public void missingBackupFails() {
		// No zip exists for date 0 at this point.
		assertFalse(restorer.restore(new Date(0), dir.getPath()));
	}

	/** A failed database recreation, schema or table line fails the restore. */
	@Test
	public void failedStepFailsTheRestore() throws Exception {
		final List<String> ends = new ArrayList<String>();
		// Same schema path, but recreation throws, and its message becomes the handler's error
		// message.
		Restorer r = new Restorer(restorer.schemas[0]) {
			@Override
			protected void recreateDatabase() throws SQLException {
				throw new SQLException("no rights");
			}
		};
		assertFalse(r.restore(new Date(1700000000000L), dir.getPath()));
		assertEquals("no rights", r.getErrorMessage());
		// A second schema file that does not exist fails the restore.
		restorer.schemas = new String[] { restorer.schemas[0], dir + File.separator + "none.ddl" };
		assertFalse(restorer.restore(new Date(1700000000000L), dir.getPath()));
		restorer.schemas = new String[] { restorer.schemas[0] };
		// This backup for date 0 inserts the same key twice, so the second line fails with a
		// duplicate key error.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(WsRestoreUtils.getBackupFileName(dir.getPath(), "test", new Date(0))))) {
			put(zip, "drt_test_rows.sql", "INSERT INTO drt_test_rows VALUES (1,'a')\nINSERT INTO drt_test_rows VALUES (1,'a')\n");
		}
		restorer.addProgressListener(new WsProgressListener() {
			public void start(String message, int max) {
			}

			public void progressUpdate(String message, long current, long maxOfCurrent, long overall, long maxOfOverall) {
			}

			public void end(String reason, boolean success) {
				ends.add(reason + " " + success);
			}
		});
		assertFalse(restorer.restore(new Date(0), dir.getPath()));
		// The listener was added just before this restore, so its single end event comes from it
		// and carries the error message and false.
		assertEquals("[Error occured: " + restorer.getErrorMessage() + " false]", ends.toString());
		assertTrue(restorer.getErrorMessage(), restorer.getErrorMessage().contains("Duplicate"));
	}
}
