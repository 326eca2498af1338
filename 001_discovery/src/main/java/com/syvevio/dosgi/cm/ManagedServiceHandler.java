/*
 * Connects a customizer to the OSGi Configuration Admin. On start it gives the customizer its
 * defaults and registers itself as a ManagedService under the service.pid taken from those
 * defaults. If a ConfigurationAdmin service is registered, it then waits up to five seconds for
 * the first update before calling notifyStarted, so Guava's startAndWait returns with any stored
 * configuration already applied. Each update rebuilds the configuration from fresh defaults
 * overlaid with the delivered properties. Stopping withdraws the registration.
 */
package com.syvevio.dosgi.cm;

import com.google.common.base.Objects;
import com.google.common.util.concurrent.AbstractService;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a ManagedService under the service.pid of the customizer's defaults and hands the
 * customizer the defaults overlaid with ConfigAdmin's properties.
 */
public class ManagedServiceHandler extends AbstractService implements ManagedService {

	private static final Logger LOG = LoggerFactory.getLogger(ManagedServiceHandler.class);

	private final BundleContext _bundleContext;
	private final ManagedServiceHandlerCustomizer _customizer;
	/**
	 * Only the first call of updated releases the wait in doStart; later calls count down a latch
	 * already at zero and change nothing.
	 */
	private final CountDownLatch _firstUpdate = new CountDownLatch(1);
	private ServiceRegistration _serviceRegistration;

	public ManagedServiceHandler(BundleContext bc, ManagedServiceHandlerCustomizer customizer) {
		_bundleContext = bc;
		_customizer = customizer;
	}

	@Override
	protected void doStart() {
		Map<String, Object> defaults = _customizer.getConfigurationDefaults();
		// The customizer has a usable configuration before registration, even if no update ever
		// arrives.
		_customizer.updatedConfiguration(defaults);
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		// The defaults must carry a service.pid, because Hashtable rejects a null value with
		// NullPointerException before anything is registered.
		props.put(Constants.SERVICE_PID, defaults.get(Constants.SERVICE_PID));
		_serviceRegistration = _bundleContext.registerService(ManagedService.class.getName(), this, props);
		// ConfigAdmin calls updated on its own thread; a configuration present now is waited for,
		// so that the start that follows uses it.
		if (_bundleContext.getServiceReference(ConfigurationAdmin.class.getName()) != null) {
			try {
				if (!_firstUpdate.await(5, TimeUnit.SECONDS)) {
					LOG.warn("No configuration delivered for {}", defaults.get(Constants.SERVICE_PID));
				}
			} catch (InterruptedException iex) {
				// Restores the interrupt flag and reports the start without waiting any longer.
				Thread.currentThread().interrupt();
			}
		}
		notifyStarted();
	}

	@Override
	protected void doStop() {
		if (_serviceRegistration != null) {
			_serviceRegistration.unregister();
			// Cleared so that a repeated stop skips unregister, which OSGi refuses on a
			// registration already removed.
			_serviceRegistration = null;
		}
		notifyStopped();
	}

	public void updated(@SuppressWarnings("rawtypes") Dictionary properties) {
		// Example: defaults {service.pid=test.pid, port=1, name=default} and properties
		// {service.pid=test.pid, name=configured} give {service.pid=test.pid, port=1,
		// name=configured}; null properties give the defaults unchanged.
		Map<String, Object> configuration = new HashMap<String, Object>(_customizer.getConfigurationDefaults());
		if (properties != null) {
			for (Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				configuration.put(key.toString(), properties.get(key));
			}
		}
		_customizer.updatedConfiguration(configuration);
		// Counted down after the customizer is updated, so doStart stops waiting only once that
		// configuration is in place.
		_firstUpdate.countDown();
	}

	@Override
	public String toString() {
		Objects.ToStringHelper ts = Objects.toStringHelper(this);
		ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
		ts.add("state", state());
		ts.add("customizer", _customizer);
		return ts.toString();
	}
}
