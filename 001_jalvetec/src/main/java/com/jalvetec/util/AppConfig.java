/*
 * Lazily creates one shared settings object whose Properties are loaded once, relative to the
 * working directory, on the first getInstance call, so later changes to the file are not seen. The
 * typed getters fall back to the caller's default when a key is absent, and getInt does so also
 * when the text is not an integer.
 */
package com.jalvetec.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application settings, read once from the properties file "app.properties"
 * in the working directory. A missing file or key gives the caller's default.
 */
public class AppConfig {

	public static final String FILE_NAME = "app.properties";

	private static AppConfig instance;

	private Properties properties = new Properties();

	private AppConfig() {
		try (FileInputStream in = new FileInputStream(FILE_NAME)) {
			properties.load(in);
		} catch (IOException e) {
			Logger.getLogger(AppConfig.class.getName()).log(Level.CONFIG, "No settings file " + FILE_NAME + ", defaults used");
		}
	}

	public static synchronized AppConfig getInstance() {
		if (instance == null)
			instance = new AppConfig();
		return instance;
	}

	public String getString(String key, String def) {
		return properties.getProperty(key, def);
	}

	public boolean getBoolean(String key, boolean def) {
		String value = properties.getProperty(key);
		// Any text other than "true" in any case, after trimming, reads as false rather than as
		// the default, e.g. "yes" gives false.
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	public int getInt(String key, int def) {
		String value = properties.getProperty(key);
		try {
			return value == null ? def : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
