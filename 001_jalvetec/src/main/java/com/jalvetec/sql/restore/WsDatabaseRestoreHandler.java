/*
 * Restores a database from a zipped backup: restore lists and unzips the archive into the backup
 * directory, has the subclass recreate the database, builds tables from each configured schema,
 * then replays every .sql file table by table. Progress runs on a 0–200 scale in two steps of 100,
 * with unzipping filling the first and table replay the second, through overallProgress, which
 * computeOverallPrecentege sets before each fireProgressUpdate. Lines marked #BLOB are held back
 * from the SQL batches and handed to the restore listener afterwards. Most failures log the
 * message, store it in errorMessage and make the method return false.
 */
package com.jalvetec.sql.restore;

import com.jalvetec.sql.DatabaseVendor;
import com.jalvetec.sql.WsDatabaseHandler;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.sql.WsTableCreatorFromSchema;
import com.jalvetec.util.WsProgressListener;
import com.jalvetec.util.WsUtils;
import com.jalvetec.util.ZipUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class WsDatabaseRestoreHandler extends WsDatabaseHandler {

	/**
	 * Table replay is passed as step 2, so its percentages are shifted up by 100.
	 */
	public static final int STEPS = 2;
	/**
	 * Matches STEPS times 100.
	 */
	public static final int MAX_PROGRESS = 200;
	protected String errorMessage = "Error Message";
	/**
	 * Filled by restore from the archive listing, so restoreTables depends on restore having run
	 * first.
	 */
	protected String[] fileList = null;
	protected String backupDirectory;
	protected int overallProgress = -1;
	protected int lastProgressPrecentege = -1;
	protected DatabaseRestoreListener listener;
	protected String[] schemas = new String[0];
	protected String logfilename; 
	protected BufferedWriter logfile;
	
	public WsDatabaseRestoreHandler(DatabaseVendor dbType, String hostname,
			int port, String driver, String database, String username,
			String password, String[] schemas) throws SQLException {
		super(dbType, hostname, port, driver, database, username, password);
		this.schemas = schemas;
	}

	private boolean restoreTables() {

		// Sorting in place makes tables replay in file-name order.
		Arrays.sort(fileList);

		List<String> filesToRestore = new ArrayList<String>();

		for (int i = 0; i < fileList.length; i++) {
			if (!fileList[i].endsWith(".sql")) {
				continue;
			}
			filesToRestore.add(fileList[i]);
		}

		for (int i = 0; i < filesToRestore.size(); i++) {

			// For example, with 4 files the third gives 3*100/4 = 75, plus 100 for step 2, so 175
			// of 200.
			computeOverallPrecentege(i + 1, filesToRestore.size() , STEPS);

			fireProgressUpdate("Restoring "+filesToRestore.get(i),0,0,overallProgress,MAX_PROGRESS);

			// The first table that fails stops the restore, and later files are left unreplayed.
			if (!restoreTable(new File(backupDirectory+File.separator+filesToRestore.get(i)),i,filesToRestore.size())) {
				return false;
			}

			
		}

		return true;

	}

	private boolean clearTable(String tablename){

		Connection c = null;
		Statement s = null;


		try {
			c = databaseManager.openConnection();
			s = c.createStatement();
			// Empties the table so the replayed rows replace its contents instead of adding to
			// them.
			s.execute("delete from "+tablename);
			s.close();
			c.close();
		} catch (Exception e){
			log(e.getMessage());
			errorMessage = e.getMessage();
			fireEnd("Error occured: "+e.getMessage(), false);
			return false;
		} finally {
			WsDatabaseUtils.closeStatement(s);
			WsDatabaseUtils.closeConnection(c);
		}
		return true;
	}

	// clears the table, refills it from the backup file, restores blobs and deletes the file
	private boolean restoreTable(File file,int index, int max) {

		String fname = file.getName();

		// The table name is the file name up to the first ".sql", so "orders.sql" becomes
		// "orders".
		String realname = fname.substring(0, fname.indexOf(".sql"));

		if (!clearTable(realname)) {
			return false;
		}

		Connection c = null;
		Statement s = null;
		BufferedReader reader = null;
		try {

			computeOverallPrecentege(index+1, max, STEPS);

			fireProgressUpdate("Restoring "+file.getName(),0,file.length(),overallProgress,MAX_PROGRESS);

			long count = 0;

			c = databaseManager.openConnection();
			String line = null;
			reader = new BufferedReader(new FileReader(file));

			List<String> blobs = new ArrayList<String>();
			//fill database with data

			line = reader.readLine();
			while (line!=null){
				
				s = c.createStatement();

				// Lines are sent in batches of up to 10000 per statement, and each batch is
				// executed before the next statement is created.
				for (int i = 0; i < 10000; i++) {

					// Characters read so far are set against the file length to give progress
					// within the file.
					count+=line.length();

					computeOverallPrecentege(index+1, max, STEPS);

					fireProgressUpdate("Restoring "+file.getName(),count,file.length(),overallProgress,MAX_PROGRESS);

					// The subclass may rewrite each line before it is checked for #BLOB or
					// batched.
					line = handleBackupLine(line);

					//check for blobs
					if (line.trim().startsWith("#BLOB")){
						blobs.add(line);
					} else {
						s.addBatch(line);
					}

					line = reader.readLine();

					// Breaking here still runs executeBatch for the last partial batch, and the
					// outer loop then ends on the null line.
					if (line == null){
						break;
					}

				}

				s.executeBatch();
				s.close();

			}
			reader.close();

			for (int i = 0; i < blobs.size(); i++) {
				line = blobs.get(i);
				
				// After the marker is removed, the fields are two values passed straight to the
				// listener, a file name relative to the backup directory, then column=value pairs;
				// "#BLOB a,b,f.bin,id=5,key=" gives columns [id, key] and values ["5", ""].
				line = line.replaceAll("#BLOB", "").trim();
				String[] split = line.split(",");
				// Without a listener the collected blob lines are skipped.
				if (listener != null){
					String[] columns = new String[split.length-3];
					String[] values = new String[columns.length];
					for (int j = 3; j < split.length; j++){
						String[]ss = split[j].split("=");
						columns[j-3] = ss[0];
						if (ss.length == 1){
							values[j-3] = "";
						}
						else {
							values[j-3] = ss[1];
						}
						
					}
					listener.restoreBlob(c,split[0],split[1],backupDirectory+File.separator+split[2],columns,values);
				}
			}
			
			

		} catch (Exception e){
			log(e.getMessage());
			errorMessage = e.getMessage();
			fireEnd("Error occured: "+e.getMessage(), false);
			return false;
		} 
		finally {
			if (s != null){
				try {
					s.close();
				} catch (SQLException e) {
					log(e.getMessage());
				}
			}
			WsDatabaseUtils.closeConnection(c);
			if (reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					log(e.getMessage());
					e.printStackTrace();
				}
			}
			// The extracted file is deleted whether the table restored or not.
			file.delete();
		}

		return true;
	}



	protected abstract String handleBackupLine(String line);

	public boolean restore(Date backupDate, String backupDirectory){

		this.backupDirectory = backupDirectory;

		fireStart("Database Restore startup...", MAX_PROGRESS);

		WsUtils.sleep(1000L);

		// The archive name is derived from the directory, the database name and the backup date.
		String filename = WsRestoreUtils.getBackupFileName(backupDirectory, database, backupDate);

		//unzip data
		try {

			fileList = ZipUtils.list(filename);

			ZipUtils.unzip(filename, backupDirectory, new WsProgressListener() {

				@Override
				public void start(String message, int max) {
				}

				@Override
				public void progressUpdate(String message,
						long progressOfCurrent, long maxOfCurrent,
						long progressOfOverral, long maxOfOverall) {
					// Unzipping counts as step 1, so its progress maps onto 0–100.
					computeOverallPrecentege(progressOfOverral,maxOfOverall,1);
					fireProgressUpdate(message,progressOfCurrent,maxOfCurrent,overallProgress,MAX_PROGRESS);
				}

				@Override
				public void end(String reason, boolean sucess) {

				}
			});

		} catch (IOException e) {
			log(e.getMessage());
			errorMessage = e.getMessage();
			return false;
		}

		try {
			recreateDatabase();
		} catch (SQLException e) {
			log(e.getMessage());
			e.printStackTrace();
			errorMessage = e.getMessage();
			fireEnd("Error occured: "+e.getMessage(), false);
			return false;
		}
		
		// Tables must exist before restoreTables clears and refills them.
		if (!restoreSchema(backupDirectory)) {
			return false;
		}

		//restore data
		if (!restoreTables()) {
			return false;
		}

		fireEnd("Database restore ended", true);

		return true;


	}

	private boolean restoreSchema(String backupDirectory) {
		fireProgressUpdate("Restoring database structure",-1,-1,overallProgress,MAX_PROGRESS);
		WsTableCreatorFromSchema creator = new WsTableCreatorFromSchema();
		
		Connection c = null;
		
		try {
			
			c = databaseManager.openConnection();
			
			// All schemas share one connection, and an exception from any of them stops the schema
			// restore.
			for (String schema : schemas) {
				creator.createBySchema(schema, c);
			}
			
		} catch (Exception e) {
			log(e.getMessage());
			e.printStackTrace();
			errorMessage = e.getMessage();
			fireEnd("Error occured: "+e.getMessage(), false);
			return false;
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
		return true;
	}

	protected abstract void recreateDatabase() throws SQLException;

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	protected abstract String createUrl();

	// each step contributes 100 to the overall progress
	private void computeOverallPrecentege(
			long progressOfOverral,
			long maxOfOverall,
			int step
			) {
		// Integer division truncates, so 1 of 3 gives 33; a maxOfOverall of zero throws
		// ArithmeticException.
		int progressPrecentege = (int)((progressOfOverral*100L)/maxOfOverall);
		overallProgress = progressPrecentege + 100*(step-1);
	}

	public void setRestoreListener(DatabaseRestoreListener listener) {
		this.listener = listener;
	}
	
	public void setRestoreLogFilename(String filename) {
		this.logfilename = filename;
	}
	
	protected void log(String message){
		
		// The log file is opened on the first message and kept open, and FileWriter without append
		// overwrites an existing file; if opening fails, the message is dropped and the next call
		// tries again.
		if (logfilename != null && logfile == null){
			try {
				logfile = new BufferedWriter(new FileWriter(new File(logfilename)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (logfile != null){
			try {
				// Each entry gets a timestamp and a CRLF ending and is flushed at once, so it is
				// on disk even if the restore stops.
				logfile.write(WsUtils.formatDate(new Date())+" "+message+"\r\n");
				logfile.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	
}
