package com.jalvetec.sql.restore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Naming of the database backup files.
 */
public class WsRestoreUtils {

	public static final String BACKUP_DATE_FORMAT = "yyyyMMddHHmmss";

	/**
	 * Returns the path of the backup zip of a database taken at backupDate:
	 * backupDirectory/databaseName_yyyyMMddHHmmss.zip
	 */
	public static String getBackupFileName(String backupDirectory, String databaseName, Date backupDate) {
		return backupDirectory + File.separator + databaseName + "_" + new SimpleDateFormat(BACKUP_DATE_FORMAT).format(backupDate) + ".zip";
	}
}
