/*
 * Shared setup for the security tests on the local MySQL test database: builds a manager, drops
 * the five security tables, recreates them through WsSecurityDatabaseInitializer, and encrypts
 * passwords the same way the security manager does.
 */
package com.jalvetec.security;

import static org.junit.Assert.assertTrue;

import com.jalvetec.security.admin.sql.WsSecurityDatabaseInitializer;
import com.jalvetec.sql.WsDatabaseManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** The security tables on the test database, for the security tests. */
public class SecurityTables {

	public static final String DRIVER = "com.mysql.cj.jdbc.Driver";
	public static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

	public static WsDatabaseManager manager() throws SQLException {
		return WsDatabaseManager.createManager(DRIVER, URL, "root", "");
	}

	/** Drops the tables and creates them again from securityschema.sql. */
	public static WsDatabaseManager reset() throws SQLException {
		drop();
		WsDatabaseManager manager = manager();
		// If initialize reports failure, the calling test fails here instead of later on a missing
		// table.
		assertTrue(new WsSecurityDatabaseInitializer(manager).initialize());
		return manager;
	}

	public static void drop() throws SQLException {
		try (Connection c = manager().openConnection(); Statement s = c.createStatement()) {
			// IF EXISTS lets drop run on an empty database and be called twice.
			for (String table : new String[] { "users", "profiles", "opcodes", "profilestoopcodes", "audittrail" }) {
				s.execute("DROP TABLE IF EXISTS " + table);
			}
		}
	}

	/**
	 * Uses the security manager's own encoder so test rows hold passwords in the form the manager
	 * itself produces.
	 */
	public static String encrypt(String password) {
		return WsSecurityManagerImpl.getInstance().getPasswordEncDec().encryptPassword(password);
	}
}
