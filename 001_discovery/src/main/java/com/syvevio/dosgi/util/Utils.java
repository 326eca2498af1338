package com.syvevio.dosgi.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

	/**
	 * The filters made from a service property that holds a String, a String[] or a collection of
	 * Strings, in their order; a value that is no valid filter is logged and skipped.
	 */
	public static List<Filter> getFilters(ServiceReference sref, String key) {
		Object value = sref.getProperty(key);
		// Any other type, or no such property, gives no filters.
		Collection<?> values = Collections.emptyList();
		if (value instanceof String) {
			values = Collections.singletonList(value);
		} else if (value instanceof String[]) {
			values = Arrays.asList((String[]) value);
		} else if (value instanceof Collection) {
			// Elements of any type are turned into filters through String.valueOf.
			values = (Collection<?>) value;
		}
		List<Filter> filters = new ArrayList<Filter>();
		for (Object filter : values) {
			try {
				filters.add(FrameworkUtil.createFilter(String.valueOf(filter)));
			} catch (InvalidSyntaxException ex) {
				// A bad value is skipped, and the filters around it are still returned.
				LOG.warn("Invalid filter in {} of {}: {}", key, sref, filter);
			}
		}
		return filters;
	}
}
