package com.jalvetec.sql;

import com.jalvetec.util.WsProgressListener;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the handlers that work on a whole database (e.g. restore). Holds the connection settings and
 * the database manager, and tells progress listeners of the work done.
 */
public abstract class WsDatabaseHandler {

	protected DatabaseVendor dbType;
	protected String hostname;
	protected int port;
	protected String database;
	protected WsDatabaseManager databaseManager;

	protected List<WsProgressListener> progressListeners = new CopyOnWriteArrayList<WsProgressListener>();

	public WsDatabaseHandler(DatabaseVendor dbType, String hostname, int port, String driver, String database, String username, String password) throws SQLException {
		this.dbType = dbType;
		this.hostname = hostname;
		this.port = port;
		this.database = database;
		this.databaseManager = WsDatabaseManager.createManager(driver, createUrl(), username, password);
	}

	/**
	 * Returns the JDBC URL of the database. Called from the constructor: only the fields of this class
	 * may be used.
	 */
	protected abstract String createUrl();

	public void addProgressListener(WsProgressListener l) {
		progressListeners.add(l);
	}

	protected void fireStart(String message, int max) {
		for (WsProgressListener l : progressListeners) {
			l.start(message, max);
		}
	}

	protected void fireProgressUpdate(String message, long progressOfCurrent, long maxOfCurrent, long progressOfOverall, long maxOfOverall) {
		for (WsProgressListener l : progressListeners) {
			l.progressUpdate(message, progressOfCurrent, maxOfCurrent, progressOfOverall, maxOfOverall);
		}
	}

	protected void fireEnd(String reason, boolean success) {
		for (WsProgressListener l : progressListeners) {
			l.end(reason, success);
		}
	}
}
