/*
 * Reads the whole schema text into memory as UTF-8, splits it on a literal delimiter and runs each
 * non-blank piece in order through one Statement on the caller's connection, so later statements
 * can rely on tables made by earlier ones. readSchema resolves the name on the file system first
 * and falls back to the classpath. Only a failure to create the Statement stops the run, and it
 * surfaces as IOException.
 */
package com.jalvetec.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the statements of a schema file (tables, rows) on a connection. The file is looked up on the file
 * system, then on the classpath. A failing statement is logged (when logErrors is set) and skipped.
 */
public class WsTableCreatorFromSchema {

	public static final String DEFAULT_DELIMITER = ";";

	private Logger logger = Logger.getLogger("com.jalvetec.sql");

	private boolean logErrors = true;

	public void setLogErrors(boolean logErrors) {
		this.logErrors = logErrors;
	}

	public void createBySchema(String fileName, Connection c) throws IOException {
		createBySchema(fileName, DEFAULT_DELIMITER, c);
	}

	public void createBySchema(String fileName, String delimiter, Connection c) throws IOException {
		String schema = readSchema(fileName);
		Statement s = null;
		try {
			s = c.createStatement();
			// Pattern.quote makes the delimiter match literally, so regex characters in it, such
			// as "|", split only on themselves.
			for (String sql : schema.split(java.util.regex.Pattern.quote(delimiter))) {
				sql = sql.trim();
				// Trimming and then skipping empty pieces drops the blank tail after the last
				// delimiter, e.g. "A;B;" runs A and B only.
				if (sql.length() == 0) {
					continue;
				}
				try {
					s.execute(sql);
				} catch (SQLException e) {
					if (logErrors) {
						logger.log(Level.WARNING, "Schema statement failed: " + sql + ": " + e.getMessage());
					}
				}
			}
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			WsDatabaseUtils.closeStatement(s);
		}
	}

	private String readSchema(String fileName) throws IOException {
		InputStream in;
		File file = new File(fileName);
		if (file.isFile()) {
			in = new FileInputStream(file);
		} else {
			// Class loader resource names take no leading slash, so "/schema.sql" is looked up as
			// "schema.sql".
			String resource = fileName.startsWith("/") ? fileName.substring(1) : fileName;
			in = WsTableCreatorFromSchema.class.getClassLoader().getResourceAsStream(resource);
			if (in == null) {
				throw new FileNotFoundException(fileName);
			}
		}
		StringBuilder sb = new StringBuilder();
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
		}
		return sb.toString();
	}
}
