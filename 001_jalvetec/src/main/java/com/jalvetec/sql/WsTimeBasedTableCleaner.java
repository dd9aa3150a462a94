/*
 * Exports and deletes table rows older than a per-table retention period, on a background thread
 * that repeats each pass after a fixed sleep. Tables are registered in a concurrent map with their
 * date column, its Java type and the days to keep. Each pass walks the map: for each table it
 * pages through rows older than a cutoff time in batches, appends them to one CSV file, and
 * deletes them with the same cutoff only if at least one row was found. The database flavour
 * decides which paging syntax the select uses.
 */
package com.jalvetec.sql;

import com.jalvetec.util.WsUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WsTimeBasedTableCleaner {

	/**
	 * Each format takes the table name and the date column, used twice. Its three parameters are
	 * the cutoff, the row offset and the row count, in that order, which is why the offset comes
	 * first in the MySQL LIMIT form.
	 */
	protected static final String MYSQL_SELECT_QUERY_FORMAT = "SELECT * FROM %1$s WHERE %2$s < ? ORDER BY %2$s LIMIT ?,?"; 
	protected static final String POSGRESQL_SELECT_QUERY_FORMAT = "SELECT * FROM %1$s WHERE %2$s < ? ORDER BY %2$s OFFSET ? LIMIT ?"; 
	protected static final String ORACLE_SELECT_QUERY_FORMAT = "SELECT * FROM %1$s WHERE %2$s < ? ORDER BY %2$s OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
	protected static final String DELETE_QUERY_FORMAT = "DELETE FROM %1$s WHERE %2$s < ?";
	/**
	 * Stamps CSV file names with day, month, year, hour and minute.
	 */
	protected static final SimpleDateFormat CSV_FILE_DATE_FORMATTER = new SimpleDateFormat("ddMMyyyyHHmm");
	/**
	 * Rows fetched per select; the offset grows by this amount each batch.
	 */
	protected static final int QUERY_RESULT_SIZE = 10000;
	
	/**
	 * Keyed by table name; a concurrent map because the cleaner thread iterates it while addTable
	 * and removeTable may change it from other threads.
	 */
	protected Map<String, TableParams> tables2DaysMap = new ConcurrentHashMap<String, TableParams>();	
	protected WsDatabaseManager databaseManager;
	protected long interval;
	protected String exportPath;
	protected Logger logger;
	
	public WsTimeBasedTableCleaner(String dbDriver, String dbUrl, String dbUsername, String dbPassword, long interval, String exportPath) throws SQLException {
		super();
		this.databaseManager = WsDatabaseManager.createManager(dbDriver, dbUrl, dbUsername, dbPassword);
		this.interval = interval;
		this.exportPath = exportPath;
		this.logger = Logger.getLogger("com.jalvetec.sql");
	}

	/**
	 * The thread loops forever; every exception from a pass is logged, and the sleep sits in
	 * finally so a failed pass still waits. getInterval is read each time, so setInterval takes
	 * effect from the next sleep.
	 */
	public void start() {
		Thread t = new Thread("TimeBasedTableCleaner") {
			public void run() {
				while (true) {
					try {
						monitor();
					} catch (Exception e) {
						logger.log(Level.WARNING, "Error occurred while monitoring tables");
						logger.log(Level.WARNING, e.getMessage(), e);
					} finally {
						WsUtils.sleep(getInterval());
					}
				}
			}
		};
		t.start();
	}
	
	/**
	 * Detects the date column's type over a fresh connection, then registers the table. Only a
	 * SQLException is turned into the generic failure; the connection is closed either way.
	 */
	public void addTable(String tableName, String dateColumn, int days2keep) throws Exception {
		if (dateColumn == null || dateColumn.length() == 0) {
			throw new IllegalArgumentException("Null or invalid dateColumn - " + dateColumn);
		}
		if (days2keep <= 0) {
			throw new IllegalArgumentException("Invalid days2keep value - " + days2keep);
		}
		Connection c = null;
		boolean success = true;
		try {
			c = databaseManager.openConnection();
			Class<?> cls = getColumnType(c, tableName, dateColumn);
			addTable(tableName, dateColumn, cls, days2keep);
		} catch (SQLException e) {
			success = false;
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
		if (!success) {
			throw new Exception("Failed to add " + tableName + " to the monitored table list");
		}
	}
	
	public void addTable(String tableName, String dateColumn, Class<?> dateColumnType, int days2keep) throws Exception {
		if (dateColumn == null || dateColumn.length() == 0) {
			throw new IllegalArgumentException("Null or invalid dateColumn - " + dateColumn);
		}
		if (days2keep <= 0) {
			throw new IllegalArgumentException("Invalid days2keep value - " + days2keep);
		}		
		// Adding an already registered table name replaces its settings.
		tables2DaysMap.put(tableName, new TableParams(tableName, dateColumn, dateColumnType, days2keep));
	}

	public void removeTable(String tableName) {
		tables2DaysMap.remove(tableName);
	}
	
	/**
	 * Failures are caught per table so one bad table does not stop the others in the same pass.
	 */
	protected void monitor() {
		Set<String> keys = tables2DaysMap.keySet();
		for (String tableName : keys) {
			try {
				monitor(tableName);
			} catch (Exception e) {
				logger.warning("Error occured while monitoring table " + tableName);
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	protected void monitor(String tableName) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Going to monitor table " + tableName);
		}
		TableParams tParams = tables2DaysMap.get(tableName);
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean exported = false;
		BufferedWriter writer = null;
		try {
			boolean next = false;
			try {
				c = databaseManager.openConnection();
				int startIndex = 0;
				int iteration = 0;
				// For example, days2keep of 3 puts the cutoff 259,200,000 ms before now.
				long startTime = createStartTimeMillis(tParams.days2keep);
				do {
					//query the matching rows in portions of QUERY_RESULT_SIZE rows
					ps = createSelectPreparedStatement(ps, c, tParams.tableName, tParams.dateColumn, tParams.dateColumnType, startTime, startIndex + (iteration * QUERY_RESULT_SIZE), QUERY_RESULT_SIZE);
					rs = ps.executeQuery();
					// The loop stops at the first batch that returns no rows; export consumes the
					// rest of each non-empty batch.
					if (next = rs.next()) {
						exported = true;
						//export to csv each batch of rows returned from the database
						if (exportPath != null) {
							// Rebuilt every batch, but only the name from the first batch is used,
							// because export opens a file only while writer is null.
							String filename = exportPath + File.separator + rs.getMetaData().getCatalogName(1) + "_" + tableName + "_" + CSV_FILE_DATE_FORMATTER.format(new Date()) + ".csv";
							writer = export(tableName, rs, filename, writer);
						}
					}
					iteration++;
				} while (next);
				if (exported) {
					// The delete reuses the select's cutoff, so rows that cross the cutoff during
					// the export are not removed. With exportPath null, rows are deleted without
					// being written anywhere.
					clean(tableName, c, startTime);
				}
			} catch (Exception e) {
				logger.warning("Error occured while quering table " + tableName + " " + ps);
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		} finally {
			WsDatabaseUtils.closeResultSet(rs);
			WsDatabaseUtils.closeStatement(ps);
			WsDatabaseUtils.closeConnection(c);
			try {
				// The writer spans all batches of this table, so it is closed only here, after the
				// last one.
				if (exported && writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String getSelectQueryFormat() {
		if (databaseManager.isOracle()) {
			return ORACLE_SELECT_QUERY_FORMAT;
		} else if (databaseManager.isPostgresql()) {
			return POSGRESQL_SELECT_QUERY_FORMAT;
		} else {
			return MYSQL_SELECT_QUERY_FORMAT;
		}
	}
	
	/**
	 * The query text is formatted only to prepare a new statement; when one is passed in, only its
	 * parameters are rebound. A java.util.Date column type is bound as a java.sql.Date, a
	 * Timestamp as a Timestamp, and a Long as the raw millisecond value.
	 */
	protected PreparedStatement createSelectPreparedStatement(PreparedStatement pStatement, Connection c, String tableName, String columnName, Class<?> columnType, long startTime, int startIndex, int count) throws SQLException {
		String selectQuery = String.format(getSelectQueryFormat(), tableName, columnName, startIndex, count);
		if (pStatement == null) {
			pStatement = c.prepareStatement(selectQuery);
		}
		if (Date.class.equals(columnType)) {
			pStatement.setDate(1, new java.sql.Date(startTime));
		} else if (Timestamp.class.equals(columnType)) {
			pStatement.setTimestamp(1, new Timestamp(startTime));
		} else if (Long.class.equals(columnType)) {
			pStatement.setLong(1, startTime);
		}
		pStatement.setInt(2, startIndex);
		pStatement.setInt(3, count);
		return pStatement;
	}
	
	protected PreparedStatement createDeletePreparedStatement(Connection c, String tableName, String columnName, Class<?> columnType, long startTime) throws SQLException {
		String deleteQuery = String.format(DELETE_QUERY_FORMAT, tableName, columnName);
		PreparedStatement pStatement = c.prepareStatement(deleteQuery);
		if (Date.class.equals(columnType)) {
			pStatement.setDate(1, new java.sql.Date(startTime));
		} else if (Timestamp.class.equals(columnType)) {
			pStatement.setTimestamp(1, new Timestamp(startTime));
		} else if (Long.class.equals(columnType)) {
			pStatement.setLong(1, startTime);
		}
		return pStatement;
	}
	
	/**
	 * Reads the type from the result metadata of a MAX over the column, so the table's rows are
	 * not fetched. BIGINT, DECIMAL, NUMERIC and INTEGER become Long, DATE becomes java.util.Date
	 * and TIMESTAMP becomes Timestamp; any other type leaves null.
	 */
	public Class<?> getColumnType(Connection c, String tableName, String columnName) throws SQLException {
		String query = "SELECT MAX(" + columnName + ") FROM " + tableName;
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery(query);
		Class<?> cls = null;
		if (rs.next()) {
			ResultSetMetaData metaData = rs.getMetaData();
			int columnType = metaData.getColumnType(1);
			switch (columnType) {
				case Types.BIGINT:
					cls = Long.class;
					break;
				case Types.DECIMAL:
				case Types.NUMERIC:
					cls = Long.class;
					break;
				case Types.INTEGER:
					cls = Long.class;
					break;
				case Types.DATE:
					cls = Date.class;
					break;
				case Types.TIMESTAMP:
					cls = Timestamp.class;
					break;
			}
		}
		st.close();
		return cls;
	}
	
	/**
	 * The result set must already sit on a valid row, as the caller's next() ensures. A header is
	 * written only when the file is first opened; every call writes all remaining rows and
	 * flushes.
	 */
	protected BufferedWriter export(String tableName, ResultSet result, String filename, BufferedWriter writer) throws Exception {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Going to export " + tableName + " to CSV");
		}
		ResultSetMetaData metaData = result.getMetaData();
		// write colomn headers to the csv file
		if (writer == null) {
			File exportPathFile = new File(exportPath);
			if (!exportPathFile.exists() && !exportPathFile.mkdirs()) {
				throw new IllegalArgumentException("Failed to create export destination directory: " + exportPath);
			}
			File csvFile = new File(filename);	 		
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("The CSV file name is " + csvFile.getAbsolutePath());
			}
			writer = new BufferedWriter(new FileWriter(csvFile));
			StringBuilder header = new StringBuilder();
			// Joins all but the last column name with commas, so the last one is appended without
			// a trailing comma, e.g. ID,NAME,DATESAMPLED.
			for (int i = 0; i < metaData.getColumnCount() - 1; i++) {
				String columnName = metaData.getColumnName(i + 1);
				header.append(columnName);
				header.append(',');
			}
			header.append(metaData.getColumnName(metaData.getColumnCount()));
			header.append("\r\n");
			writer.write(header.toString());
		}
		// write values to the csv file 
		do {
			StringBuilder row = new StringBuilder(); 
			for (int i = 0; i < metaData.getColumnCount() - 1; i++) {
				String columnName = metaData.getColumnName(i + 1);
				// A null value comes back null from csvValue, and StringBuilder then appends the
				// text null.
				row.append(csvValue(result.getString(columnName)));
				row.append(',');
			}
			row.append(csvValue(result.getString(metaData.getColumnCount())));
			row.append("\r\n");
			writer.write(row.toString());
		} while (result.next());
		writer.flush();
		return writer;
	}

	// quotes a value holding a comma, a quote or a line break, its quotes doubled
	private static String csvValue(String value) {
		if (value != null && (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r"))) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}
	
	/**
	 * Errors are logged and swallowed, so a failed delete leaves the rows in place and the pass
	 * carries on to the next table.
	 */
	protected void clean(String tableName, Connection connection, long startTime) throws SQLException {
		PreparedStatement ps = null;
		try {
			TableParams tParams = tables2DaysMap.get(tableName);
			ps = createDeletePreparedStatement(connection, tParams.tableName, tParams.dateColumn, tParams.dateColumnType, startTime);
			ps.executeUpdate();
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Table " + tableName + " was exported and cleaned");
			}
			ps.close();			
		} catch (Exception e) {
			logger.warning(e.getClass().getSimpleName() + ":" + e.getMessage());
		} finally {
			WsDatabaseUtils.closeStatement(ps);
		}
	}
	
	/**
	 * The multiplication is done in long from the first 24L, so large day counts do not overflow
	 * int.
	 */
	protected long createStartTimeMillis(int days2keep) {
		long days2millis = days2keep * 24L * 60L * 60L * 1000L;
		return System.currentTimeMillis() - days2millis;
	}
		
	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	
	/**
	 * Holds one table's retention settings as stored in the map.
	 */
	private class TableParams {
		String tableName;
		String dateColumn;
		int days2keep;
		Class<?> dateColumnType;
		
		public TableParams(String tableName, String columnName, Class<?> dateColumnType, int days2keep) {
			super();
			this.tableName = tableName;
			this.dateColumn = columnName;
			this.dateColumnType = dateColumnType;
			this.days2keep = days2keep;
		}
	}
	
	public String getExportPath() {
		return exportPath;
	}

	public void setExportPath(String exportPath) {
		this.exportPath = exportPath;
	}
	
	
	public static void main(String[] args) throws Exception {
		//The following is for test purposes, provide actual input values to perform an actual time-based table cleanup
		WsTimeBasedTableCleaner wsTimeBasedTableCleaner = new WsTimeBasedTableCleaner("com.mysql.jdbc.Driver", "jdbc:mysql://localhost/sampledb", "sampleuser", "PASSWORD_PLACEHOLDER", 3600000L, "backup");
		wsTimeBasedTableCleaner.addTable("testtable", "DATESAMPLED", 3);
		wsTimeBasedTableCleaner.start();
	}	
}
