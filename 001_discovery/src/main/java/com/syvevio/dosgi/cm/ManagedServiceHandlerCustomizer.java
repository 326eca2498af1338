package com.syvevio.dosgi.cm;

import java.util.Map;

/**
 * Callbacks to ManagedServiceHandler: the defaults carry the service.pid to manage.
 */
public interface ManagedServiceHandlerCustomizer {

	Map<String, Object> getConfigurationDefaults();

	/**
	 * Called with the defaults at start, then with every merged update.
	 */
	void updatedConfiguration(Map<String, Object> configuration);
}
