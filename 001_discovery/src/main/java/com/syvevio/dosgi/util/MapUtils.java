package com.syvevio.dosgi.util;

import java.util.Map;

public class MapUtils {

	/**
	 * Returns the value under the key when it is of the given type, else null.
	 */
	public static <T> T get(Map<String, ?> map, String key, Class<T> type) {
		Object value = map.get(key);
		// A missing key or a null value also gives null.
		return type.isInstance(value) ? type.cast(value) : null;
	}
}
