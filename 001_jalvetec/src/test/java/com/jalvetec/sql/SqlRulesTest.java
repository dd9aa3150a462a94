/*
 * Checks, against the MySQL test database, the SQL that the insert and update builders produce and
 * the order in which they bind parameters. Also covers the LIMIT text for each vendor, vendor
 * detection from JDBC URLs, and which where-values count as conditions. One connection and one
 * ordered column map are set up once for all tests. sql() reads a builder's statement with its
 * bound values, so the expected SQL is compared as a plain string.
 */
package com.jalvetec.sql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jalvetec.sql.WsAbstractQueryBuilder.Operators;

/**
 * The rules the object store rests on: the SQL of the query builders and the order of their parameters,
 * the LIMIT syntax of each vendor, the vendor of a JDBC URL, and which where-values are conditions.
 */
public class SqlRulesTest {

	private static Connection c;
	/**
	 * Insertion order fixes the column order of the generated SQL. The two columns typed
	 * WsStorageObject are the ones the updater puts in its WHERE clause.
	 */
	private static final Map<String, Class<?>> COLUMNS = new LinkedHashMap<String, Class<?>>();

	@BeforeClass
	public static void connect() throws Exception {
		c = WsDatabaseManager.createManager("com.mysql.cj.jdbc.Driver", WsDatabaseStorageManagerTest.URL, "root", "").openConnection();
		COLUMNS.put("NAME", Object.class);
		COLUMNS.put("OBJECTKEY", WsStorageObject.class);
		COLUMNS.put("AMOUNT", Object.class);
		COLUMNS.put("PARENTKEY", WsStorageObject.class);
	}

	@AfterClass
	public static void close() throws Exception {
		c.close();
	}

	// the statement's text with its bound values, as the MySQL driver shows it
	private static String sql(WsAbstractQueryBuilder b) {
		String q = b.getQuery();
		// Keeps what follows the first ': ', dropping the driver's prefix before the statement
		// text.
		return q.substring(q.indexOf(": ") + 2);
	}

	@Test
	public void insertBindsTheColumnsInKeySetOrder() throws Exception {
		WsQueryInsertOrReplace b = new WsQueryInsertOrReplace("t", COLUMNS, c, Operators.AND, false);
		b.setObject(1, "n");
		b.setObject(2, "k");
		b.setObject(3, 5);
		// An empty string is bound as '' and not as NULL.
		b.setObject(4, "");
		assertEquals("INSERT INTO t (NAME,OBJECTKEY,AMOUNT,PARENTKEY) VALUES ('n','k',5,'')", sql(b));
		b.close();

		// The true flag turns INSERT into REPLACE.
		b = new WsQueryInsertOrReplace("t", COLUMNS, c, Operators.AND, true, null);
		assertTrue(sql(b), sql(b).startsWith("REPLACE INTO t (NAME,OBJECTKEY,AMOUNT,PARENTKEY) VALUES ("));
		b.close();

		Connection closed = WsDatabaseManager.createManager("com.mysql.cj.jdbc.Driver", WsDatabaseStorageManagerTest.URL, "root", "").openConnection();
		closed.close();
		// A builder on a closed connection still constructs. The SQLException only surfaces on the
		// first setObject.
		b = new WsQueryInsertOrReplace("t", COLUMNS, closed, Operators.AND, false);
		try {
			b.setObject(1, "n");
			fail("a query that could not be prepared is an SQL error");
		} catch (java.sql.SQLException e) {
		}
	}

	@Test
	public void updateBindsTheKeysAfterTheColumns() throws Exception {
		WsQueryUpdater b = new WsQueryUpdater("t", COLUMNS, c, Operators.AND);
		for (int i = 1; i <= 4; i++) {
			b.setObject(i, i);
		}
		// Indexes 1 to 4 fill SET in column order, and 5 and 6 fill the WHERE keys, OBJECTKEY then
		// PARENTKEY.
		b.setObject(5, "key");
		b.setObject(6, "parent");
		assertEquals("UPDATE t SET NAME=1,OBJECTKEY=2,AMOUNT=3,PARENTKEY=4 WHERE OBJECTKEY='key' AND PARENTKEY='parent'", sql(b));

		// a batch goes on in the statement it was given
		int open = c.unwrap(com.mysql.cj.jdbc.JdbcConnection.class).getActiveStatementCount();
		// Reusing the first builder's statement must prepare no new one. The count of open
		// statements on the connection, taken just before, stays the same.
		WsQueryUpdater next = new WsQueryUpdater("t", COLUMNS, c, Operators.AND, b.getPreparedStatement());
		assertSame(b.getPreparedStatement(), next.getPreparedStatement());
		assertEquals("no other statement is left open", open, c.unwrap(com.mysql.cj.jdbc.JdbcConnection.class).getActiveStatementCount());
		b.close();
	}

	@Test
	public void limitSyntaxPerVendor() {
		assertEquals("LIMIT 10,5", WsDatabaseStorageManager.getLimitSyntax(10, 5));
		assertEquals("LIMIT 5 OFFSET 10", WsDatabaseStorageManager.getPostgresqlLimitSyntax(10, 5));
		// For Oracle the third argument is the last row. Offset 10 with end 15 gives ROWNUM <= 15
		// and rn >= 11, while offset 0 gives rn >= 0.
		assertEquals("SELECT * FROM (SELECT t.* ,ROWNUM rn FROM (SELECT * FROM x)t WHERE ROWNUM <= 15) WHERE rn >= 11",
				WsDatabaseStorageManager.getOracleLimitSyntax("SELECT * FROM x", 10, 15));
		assertTrue(WsDatabaseStorageManager.getOracleLimitSyntax("q", 0, 5).endsWith("ROWNUM <= 5) WHERE rn >= 0"));
	}

	@Test
	public void vendorComesFromTheJdbcUrl() throws Exception {
		assertEquals(DatabaseVendor.MYSQL, DatabaseVendor.fromJdbcUrl("jdbc:mysql://127.0.0.1:3306/test"));
		assertEquals(DatabaseVendor.POSGRESQL, DatabaseVendor.fromJdbcUrl("jdbc:postgresql://127.0.0.1:5432/test"));
		assertEquals(DatabaseVendor.ORACLE, DatabaseVendor.fromJdbcUrl("jdbc:oracle:thin:@127.0.0.1:1521:orcl"));
		assertNull(DatabaseVendor.fromJdbcUrl("jdbc:sqlserver://127.0.0.1"));
		assertNull(DatabaseVendor.fromJdbcUrl(null));

		try {
			// A null driver is accepted here. Creating a manager also sets the object store's
			// static vendor, which the finally block resets to MySQL for the other tests.
			WsDatabaseManager pg = WsDatabaseManager.createManager(null, "jdbc:postgresql://127.0.0.1:5432/test", "u", "p");
			assertTrue(pg.isPostgresql());
			assertFalse(pg.isOracle());
			assertEquals("the object store follows the manager's vendor", DatabaseVendor.POSGRESQL, WsDatabaseStorageManager.getDatabaseVendor());
			assertTrue(WsDatabaseManager.createManager(null, "jdbc:oracle:thin:@127.0.0.1:1521:orcl", "u", "p").isOracle());
		} finally {
			WsDatabaseStorageManager.setDatabaseVendor(DatabaseVendor.MYSQL);
		}
		try {
			// An unknown driver class is reported as SQLException.
			WsDatabaseManager.createManager("no.such.Driver", "jdbc:mysql://127.0.0.1/test", "u", "p");
			fail();
		} catch (java.sql.SQLException e) {
		}
	}

	@Test
	public void conditionsAreTheMatchingAndComparingExpressions() {
		for (String s : new String[] { "LIKE 'a%'", "BETWEEN 1 AND 2", ">=5", "<=5", "REGEXP '^a'" }) {
			// '>=5' and '<=5' count as conditions, but '>5' does not, nor do IN lists, plain text
			// or null.
			assertTrue(s, SqlExpression.isCondition(s));
		}
		for (String s : new String[] { "abc", "IN (1,2)", "NOT IN (1)", ">5", "!x", null }) {
			assertFalse(s, SqlExpression.isCondition(s));
		}
	}
}
