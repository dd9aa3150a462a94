package com.jalvetec.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
}
