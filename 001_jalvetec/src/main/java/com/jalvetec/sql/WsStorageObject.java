package com.jalvetec.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base class of the objects kept by WsDatabaseStorageManager. Each object is a row of the table named
 * after its class, identified by its key and its parent key (the columns OBJECTKEY and PARENTKEY).
 * The fields marked with SaveToDatabase are the other columns; each needs a public getter (get/is) and
 * setter. A subclass needs a public no-arg constructor.
 * <p>
 * The extended data hooks let a subclass keep data outside its row (e.g. in the "props" table);
 * they do nothing by default.
 */
public abstract class WsStorageObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	// part of the primary key, so never null
	private String parentKey = "";

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public void addExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws Exception {
	}

	public void loadExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws Exception {
	}

	public void updateExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws SQLException {
	}

	public void deleteExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws Exception {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + key + "," + parentKey + "]";
	}
}
