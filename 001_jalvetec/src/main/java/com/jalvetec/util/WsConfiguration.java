/*
 * The constructor parses the file once into insertion-ordered maps of scopes to keys; callers may
 * then change values and write everything back in the same text form. Plain keys go straight into
 * their scope, while [] and {} lines are gathered per scope and key and turned into arrays only
 * after the whole file is read, so the elements of one key may be spread over the file.
 */
package com.jalvetec.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configuration file of scopes, each holding keys whose value is a String,
 * a String[] or an Object[]. The file is plain text:
 * <pre>
 * [scope]
 * key=value          a String
 * key[]=element      one line an element of a String[]
 * key{}=element      one line an element of an Object[]
 * </pre>
 * Lines starting with '#' are comments.
 */
public class WsConfiguration {

	private final File file;
	private final Map<String, Map<String, Object>> configuration = new LinkedHashMap<String, Map<String, Object>>();

	public WsConfiguration(File file) throws IOException {
		this.file = file;
		Map<String, List<String>> stringLists = new LinkedHashMap<String, List<String>>();
		Map<String, List<Object>> objectLists = new LinkedHashMap<String, List<Object>>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String scope = "";
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#"))
					continue;
				if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
					scope = trimmed.substring(1, trimmed.length() - 1);
					// Registering the scope here keeps a header with no keys, both in the map and
					// in the file written back.
					scopeMap(scope);
					continue;
				}
				// The split runs on the untrimmed line, so trim removes spaces around the key but
				// the value keeps its own; only the first '=' splits, so "a=b=c" gives key a and
				// value "b=c".
				int eq = line.indexOf('=');
				if (eq < 0)
					continue;
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1);
				if (key.endsWith("[]")) {
					// Scope and key are joined with a newline, which readLine never returns inside
					// a line, so the split on "\n" with limit 2 below gets them back.
					List<String> list = stringLists.computeIfAbsent(scope + "\n" + key.substring(0, key.length() - 2), k -> new ArrayList<String>());
					list.add(value);
				} else if (key.endsWith("{}")) {
					List<Object> list = objectLists.computeIfAbsent(scope + "\n" + key.substring(0, key.length() - 2), k -> new ArrayList<Object>());
					list.add(value);
				} else {
					scopeMap(scope).put(key, value);
				}
			}
		}
		// Arrays are stored after the plain values, and Object[] after String[], so a key given in
		// more than one form ends up holding the last of these.
		for (Map.Entry<String, List<String>> entry : stringLists.entrySet()) {
			String[] scopeKey = entry.getKey().split("\n", 2);
			setStringValues(scopeKey[0], scopeKey[1], entry.getValue().toArray(new String[0]));
		}
		for (Map.Entry<String, List<Object>> entry : objectLists.entrySet()) {
			String[] scopeKey = entry.getKey().split("\n", 2);
			setValues(scopeKey[0], scopeKey[1], entry.getValue().toArray());
		}
	}

	private Map<String, Object> scopeMap(String scope) {
		return configuration.computeIfAbsent(scope, k -> new LinkedHashMap<String, Object>());
	}

	public Map<String, Map<String, Object>> getConfiguration() {
		return configuration;
	}

	public void setValue(String scope, String key, String value) {
		scopeMap(scope).put(key, value);
	}

	public void setStringValues(String scope, String key, String[] values) {
		scopeMap(scope).put(key, values);
	}

	public void setValues(String scope, String key, Object[] values) {
		scopeMap(scope).put(key, values);
	}

	public void writeConfiguration() throws IOException {
		try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
			for (Map.Entry<String, Map<String, Object>> scope : configuration.entrySet()) {
				out.println("[" + scope.getKey() + "]");
				for (Map.Entry<String, Object> entry : scope.getValue().entrySet()) {
					Object value = entry.getValue();
					// String[] is tested before Object[] because a String[] is also an Object[];
					// this order keeps [] and {} lines apart when rewritten.
					if (value instanceof String[]) {
						for (String element : (String[]) value)
							out.println(entry.getKey() + "[]=" + element);
					} else if (value instanceof Object[]) {
						// Elements are written through toString and read back as Strings inside an
						// Object[].
						for (Object element : (Object[]) value)
							out.println(entry.getKey() + "{}=" + element);
					} else if (value != null) {
						out.println(entry.getKey() + "=" + value);
					}
				}
				out.println();
			}
		}
	}
}
