/*
 * Checks ManagedServiceHandler in an embedded Felix framework. Started with no ConfigurationAdmin
 * present, the customizer must see the plain defaults, and stopping must withdraw the
 * ManagedService. After playConfigAdmin has registered a ConfigurationAdmin and a delivery for
 * test.pid, a fresh start must report the defaults overlaid with that delivery.
 */
package com.syvevio.dosgi.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvevio.dosgi.discovery.TopologyManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ManagedService;

public class ManagedServiceHandlerTest {

	private Framework _framework;
	/**
	 * Volatile because updatedConfiguration may run on the delivery thread started by
	 * playConfigAdmin while the assertions read the field on the test thread.
	 */
	private volatile Map<String, Object> _configuration;

	private final ManagedServiceHandlerCustomizer _customizer = new ManagedServiceHandlerCustomizer() {
		public Map<String, Object> getConfigurationDefaults() {
			// A new map on each call, so the expected map built below can be edited without
			// changing what the handler receives.
			Map<String, Object> defaults = new HashMap<String, Object>();
			defaults.put("service.pid", "test.pid");
			defaults.put("port", 1);
			defaults.put("name", "default");
			return defaults;
		}

		public void updatedConfiguration(Map<String, Object> configuration) {
			_configuration = configuration;
		}
	};

	@After
	public void stop() throws Exception {
		TopologyManager.stop(_framework);
	}

	@Test
	public void startUsesDefaultsOrTheConfigurationPresent() throws Exception {
		_framework = TopologyManager.startFramework("cm");
		BundleContext bc = _framework.getBundleContext();

		ManagedServiceHandler handler = new ManagedServiceHandler(bc, _customizer);
		handler.startAndWait();
		// No ConfigurationAdmin reference exists yet, so doStart skips the wait and the customizer
		// holds the defaults.
		assertEquals(_customizer.getConfigurationDefaults(), _configuration);
		handler.stopAndWait();
		assertNull(bc.getServiceReference(ManagedService.class.getName()));

		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("service.pid", "test.pid");
		props.put("name", "configured");
		TopologyManager.playConfigAdmin(bc, "test.pid", props);
		// A ConfigurationAdmin reference now exists, so startAndWait blocks until the delivery
		// thread has called updated, giving service.pid test.pid, port 1 and name configured.
		new ManagedServiceHandler(bc, _customizer).startAndWait();
		Map<String, Object> expected = _customizer.getConfigurationDefaults();
		expected.put("name", "configured");
		assertEquals(expected, _configuration);
	}
}
