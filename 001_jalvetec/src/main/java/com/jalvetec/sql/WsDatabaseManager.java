package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens connections to one database, named by its JDBC driver and URL.
 * The connections are left in the driver's default autocommit mode.
 */
public class WsDatabaseManager {

	private String url;
	private String username;
	private String password;
	private DatabaseVendor vendor;

	private WsDatabaseManager(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.vendor = DatabaseVendor.fromJdbcUrl(url);
	}

	/**
	 * Loads the driver and returns a manager for the database at url. The vendor told by the URL
	 * becomes the SQL dialect of WsDatabaseStorageManager.
	 * 
	 * @throws SQLException
	 *             if the driver class cannot be loaded
	 */
	public static WsDatabaseManager createManager(String driver, String url, String username, String password) throws SQLException {
		if (driver != null && driver.length() > 0) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver not found: " + driver, e);
			}
		}
		WsDatabaseManager manager = new WsDatabaseManager(url, username, password);
		if (manager.vendor != null) {
			WsDatabaseStorageManager.setDatabaseVendor(manager.vendor);
		}
		return manager;
	}

	public Connection openConnection() throws SQLException {
		return DriverManager.getConnection(url, username, password);
	}

	public boolean isOracle() {
		return vendor == DatabaseVendor.ORACLE;
	}

	public boolean isPostgresql() {
		return vendor == DatabaseVendor.POSGRESQL;
	}
}
