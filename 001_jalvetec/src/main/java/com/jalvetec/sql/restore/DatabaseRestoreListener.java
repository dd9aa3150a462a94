package com.jalvetec.sql.restore;

import java.sql.Connection;

/**
 * Restores the blobs named by the "#BLOB" lines of a table backup file.
 */
public interface DatabaseRestoreListener {

	/**
	 * @param c
	 *            connection to the restored database
	 * @param table
	 *            first field of the #BLOB line
	 * @param keyOrColumn
	 *            second field of the #BLOB line
	 * @param blobFilePath
	 *            the blob file (third field) in the backup directory
	 * @param columns
	 *            names of the col=val pairs of the line
	 * @param values
	 *            values of the col=val pairs of the line
	 */
	void restoreBlob(Connection c, String table, String keyOrColumn, String blobFilePath, String[] columns, String[] values) throws Exception;
}
