// Stands in for the AdventNet SNMP API (com.adventnet.snmp.*), written over SNMP4J 2.8.18.
package com.adventnet.snmp.mibs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.adventnet.snmp.snmp2.SnmpOID;

/**
 * Name to OID resolution from MIB modules. Only the OID assignments are read:
 * {@code name OBJECT IDENTIFIER ::= { parent n ... }} and {@code name <MACRO> ... ::= { parent n ... }} for the
 * macros OBJECT-TYPE, OBJECT-IDENTITY, MODULE-IDENTITY, NOTIFICATION-TYPE, OBJECT-GROUP, NOTIFICATION-GROUP,
 * MODULE-COMPLIANCE and AGENT-CAPABILITIES. The roots of the registration tree (iso, org, dod, internet, mgmt, mib-2,
 * private, enterprises, snmpV2, ...) are known from the start. Parents may be defined later or in a module loaded
 * later. Thread-safe.
 */
public class MibOperations {

	private static final Set<String> MACROS = new HashSet<String>(Arrays.asList("OBJECT-TYPE", "OBJECT-IDENTITY",
			"MODULE-IDENTITY", "NOTIFICATION-TYPE", "OBJECT-GROUP", "NOTIFICATION-GROUP", "MODULE-COMPLIANCE",
			"AGENT-CAPABILITIES"));

	/** An assignment: the parent's name (null if the value is absolute) and the arcs below it. */
	private static final class Assignment {
		final String parent;
		final long[] arcs;

		Assignment(String parent, long[] arcs) {
			this.parent = parent;
			this.arcs = arcs;
		}
	}

	private final Map<String, Assignment> assignments = new HashMap<String, Assignment>();

	public MibOperations() {
		seed("ccitt", null, 0);
		seed("iso", null, 1);
		seed("joint-iso-ccitt", null, 2);
		seed("org", "iso", 3);
		seed("dod", "org", 6);
		seed("internet", "dod", 1);
		seed("directory", "internet", 1);
		seed("mgmt", "internet", 2);
		seed("mib-2", "mgmt", 1);
		seed("transmission", "mib-2", 10);
		seed("experimental", "internet", 3);
		seed("private", "internet", 4);
		seed("enterprises", "private", 1);
		seed("security", "internet", 5);
		seed("snmpV2", "internet", 6);
		seed("snmpDomains", "snmpV2", 1);
		seed("snmpProxys", "snmpV2", 2);
		seed("snmpModules", "snmpV2", 3);
		assignments.put("zeroDotZero", new Assignment(null, new long[] { 0, 0 }));
	}

	private void seed(String name, String parent, long arc) {
		assignments.put(name, new Assignment(parent, new long[] { arc }));
	}

	/**
	 * Reads the OID assignments of the MIB module file at {@code path} (relative to the working directory;
	 * surrounding blanks are ignored). A name defined again replaces the earlier definition.
	 *
	 * @throws FileNotFoundException if there is no such file
	 * @throws IOException if it cannot be read
	 * @throws MibException if the file holds no {@code DEFINITIONS ::= BEGIN} module
	 */
	public void loadMibModule(String path) throws MibException, IOException {
		if (path == null || path.trim().isEmpty()) {
			throw new FileNotFoundException("No MIB file name given");
		}
		File file = new File(path.trim());
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath() + " (no such MIB file)");
		}
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		List<String> tokens = tokenize(text);
		if (!isModule(tokens)) {
			throw new MibException(file.getPath() + " is not a MIB module (no DEFINITIONS ::= BEGIN)");
		}
		Map<String, Assignment> found = parse(tokens);
		synchronized (assignments) {
			assignments.putAll(found);
		}
	}

	/**
	 * Resolves {@code name}: a MIB name with or without an instance suffix ("sysName", "sysName.0",
	 * "RFC1213-MIB::ifDescr.3"), or a dotted OID with or without the leading '.'.
	 *
	 * @return the OID, or null if the name is unknown or the text malformed
	 */
	public SnmpOID getSnmpOID(String name) {
		if (name == null) {
			return null;
		}
		String s = name.trim();
		int scope = s.lastIndexOf("::");
		if (scope >= 0) {
			s = s.substring(scope + 2);
		}
		if (s.startsWith(".")) {
			s = s.substring(1);
		}
		if (s.isEmpty()) {
			return null;
		}
		try {
			if (Character.isDigit(s.charAt(0))) {
				return new SnmpOID(s);
			}
			int dot = s.indexOf('.');
			String base = dot < 0 ? s : s.substring(0, dot);
			String suffix = dot < 0 ? "" : s.substring(dot);
			String oid = resolve(base);
			if (oid == null) {
				return null;
			}
			return new SnmpOID(oid + suffix);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The dotted OID (leading '.') of a defined name, or null. */
	private String resolve(String name) {
		synchronized (assignments) {
			StringBuilder sb = new StringBuilder();
			return append(name, sb, new HashSet<String>()) ? sb.toString() : null;
		}
	}

	private boolean append(String name, StringBuilder sb, Set<String> seen) {
		Assignment a = assignments.get(name);
		if (a == null || !seen.add(name)) {
			return false;
		}
		if (a.parent != null && !append(a.parent, sb, seen)) {
			return false;
		}
		for (long arc : a.arcs) {
			sb.append('.').append(arc);
		}
		return true;
	}

	private static boolean isModule(List<String> tokens) {
		for (int i = 0; i + 2 < tokens.size(); i++) {
			if (tokens.get(i).equals("DEFINITIONS")) {
				for (int j = i + 1; j < tokens.size() && j < i + 20; j++) {
					if (tokens.get(j).equals("::=")) {
						return j + 1 < tokens.size() && tokens.get(j + 1).equals("BEGIN");
					}
				}
			}
		}
		return false;
	}

	private static Map<String, Assignment> parse(List<String> tokens) {
		Map<String, Assignment> found = new HashMap<String, Assignment>();
		int n = tokens.size();
		int i = 0;
		while (i < n) {
			String name = tokens.get(i);
			if (!isValueName(name) || i + 1 >= n) {
				i++;
				continue;
			}
			int brace = -1;
			if (i + 4 < n && tokens.get(i + 1).equals("OBJECT") && tokens.get(i + 2).equals("IDENTIFIER")
					&& tokens.get(i + 3).equals("::=") && tokens.get(i + 4).equals("{")) {
				brace = i + 4;
			}
			else if (MACROS.contains(tokens.get(i + 1)) && i + 2 < n && !tokens.get(i + 2).equals("MACRO")) {
				int j = i + 2;
				while (j < n && !tokens.get(j).equals("::=")) {
					j++;
				}
				if (j + 1 < n && tokens.get(j + 1).equals("{")) {
					brace = j + 1;
				}
				else {
					i = j;
					continue;
				}
			}
			if (brace < 0) {
				i++;
				continue;
			}
			int end = brace + 1;
			while (end < n && !tokens.get(end).equals("}")) {
				end++;
			}
			Assignment a = parseValue(tokens.subList(brace + 1, Math.min(end, n)));
			if (a != null) {
				found.put(name, a);
			}
			i = end + 1;
		}
		return found;
	}

	/** Parses the components between the braces: {@code parent n}, {@code parent name(n) n}, {@code 1 3 6}. */
	private static Assignment parseValue(List<String> comps) {
		String parent = null;
		List<Long> arcs = new ArrayList<Long>();
		int k = 0;
		while (k < comps.size()) {
			String c = comps.get(k);
			Long number = toNumber(c);
			if (number != null) {
				arcs.add(number);
				k++;
			}
			else if (isValueName(c)) {
				if (k + 3 < comps.size() && comps.get(k + 1).equals("(") && toNumber(comps.get(k + 2)) != null
						&& comps.get(k + 3).equals(")")) {
					arcs.add(toNumber(comps.get(k + 2)));
					k += 4;
				}
				else if (k == 0) {
					parent = c;
					k++;
				}
				else {
					return null;
				}
			}
			else {
				return null;
			}
		}
		if (parent == null && arcs.isEmpty()) {
			return null;
		}
		long[] result = new long[arcs.size()];
		for (int m = 0; m < result.length; m++) {
			result[m] = arcs.get(m);
		}
		return new Assignment(parent, result);
	}

	private static Long toNumber(String s) {
		if (s.isEmpty() || s.length() > 10) {
			return null;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return null;
			}
		}
		long v = Long.parseLong(s);
		return v <= 0xFFFFFFFFL ? Long.valueOf(v) : null;
	}

	private static boolean isValueName(String s) {
		return !s.isEmpty() && Character.isLowerCase(s.charAt(0));
	}

	/** Splits ASN.1 text into tokens, dropping comments and quoted strings. */
	private static List<String> tokenize(String text) {
		List<String> tokens = new ArrayList<String>();
		int n = text.length();
		int i = 0;
		while (i < n) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			}
			else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
				// a comment runs to the end of the line or to the next "--"
				i += 2;
				while (i < n && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
					if (text.charAt(i) == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
						i += 2;
						break;
					}
					i++;
				}
			}
			else if (c == '"') {
				int close = text.indexOf('"', i + 1);
				i = close < 0 ? n : close + 1;
			}
			else if (c == ':' && text.startsWith("::=", i)) {
				tokens.add("::=");
				i += 3;
			}
			else if (Character.isLetterOrDigit(c) || c == '_') {
				int start = i;
				while (i < n) {
					char d = text.charAt(i);
					if (Character.isLetterOrDigit(d) || d == '_') {
						i++;
					}
					else if (d == '-' && i + 1 < n && text.charAt(i + 1) != '-') {
						i++;
					}
					else {
						break;
					}
				}
				tokens.add(text.substring(start, i));
			}
			else {
				tokens.add(String.valueOf(c));
				i++;
			}
		}
		return tokens;
	}
}
