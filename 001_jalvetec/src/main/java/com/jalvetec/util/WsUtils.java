package com.jalvetec.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers shared by the library and its programs.
 */
public class WsUtils {

	private WsUtils() {
	}

	/** Returns a list typed as T holding the elements of the given raw list. */
	public static <T> List<T> generifyList(List<?> list, Class<T> type) {
		if (list == null)
			return null;
		List<T> result = new ArrayList<T>(list.size());
		for (Object o : list) {
			result.add(type.cast(o));
		}
		return result;
	}

	/** Returns the same map typed as K to V; writes through it reach the given map. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> generifyMap(Map<?, ?> map, Class<K> keyType, Class<V> valueType) {
		return (Map<K, V>) map;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * The host's ARP table (/proc/net/arp) as IP address to MAC address, the MAC in lower case with its
	 * bytes joined by ':' (e.g. "00:1a:2b:3c:4d:5e"). Incomplete entries are left out.
	 *
	 * @param logger where to log the entries and a read failure; null for no logging
	 */
	public static Map<String, String> getArpMap(Logger logger) {
		Map<String, String> arpMap = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
			reader.readLine(); // column titles
			String line;
			while ((line = reader.readLine()) != null) {
				// IP address, HW type, Flags, HW address, Mask, Device
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 4 || fields[2].equals("0x0"))
					continue;
				arpMap.put(fields[0], fields[3].toLowerCase());
				if (logger != null)
					logger.fine("ARP entry: " + fields[0] + " " + fields[3].toLowerCase());
			}
		} catch (IOException e) {
			if (logger != null)
				logger.log(Level.WARNING, "Cannot read the ARP table: " + e.getMessage(), e);
		}
		return arpMap;
	}
}
