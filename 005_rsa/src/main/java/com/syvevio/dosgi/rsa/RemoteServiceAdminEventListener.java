/*
 * Wraps a delegate RemoteServiceAdminListener in a Guava service lifecycle: starting registers
 * this object in the OSGi service registry as a RemoteServiceAdminListener, and stopping
 * unregisters it. Events reaching remoteAdminEvent are passed to the delegate only while the
 * service is running.
 */
package com.syvevio.dosgi.rsa;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminEvent;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteServiceAdminEventListener extends AbstractService implements
		RemoteServiceAdminListener {
	private static final Logger LOG = LoggerFactory
			.getLogger(RemoteServiceAdminEventListener.class);

	private final BundleContext _bundleContext;
	private final RemoteServiceAdminListener _delegate;
	private ServiceRegistration _serviceRegistration;

	public RemoteServiceAdminEventListener(BundleContext bc, RemoteServiceAdminListener delegate) {
		_bundleContext = Preconditions.checkNotNull(bc,
				"BundleContext");
		_delegate = Preconditions.checkNotNull(delegate, "RemoteServiceAdminListener");
	}

	protected void doStart() {
		// Registered under the listener interface name with no properties; notifyStarted comes
		// after, so a failing registration throws before the service is marked running.
		_serviceRegistration = _bundleContext.registerService(RemoteServiceAdminListener.class.getName(), this, null);
		notifyStarted();
		LOG.debug("started: {}", this);
	}

	protected void doStop() {
		try {
			if (_serviceRegistration != null) {
				_serviceRegistration.unregister();
				_serviceRegistration = null;
			}
		} finally {
			// In finally so the service still reaches the stopped state even if unregister throws.
			notifyStopped();
			LOG.debug("stopped: {}", this);
		}
	}

	public void remoteAdminEvent(RemoteServiceAdminEvent event) {
		// events arriving while not running are silently dropped
		if (!isRunning())
			return;

		// Checked only after the running test, so a null event is ignored while not running.
		Preconditions.checkNotNull(event, "RemoteServiceAdminEvent");
		_delegate.remoteAdminEvent(event);
	}
	
	public String toString() {
		final Objects.ToStringHelper ts = Objects.toStringHelper(this);
		ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
		ts.add("state", state());
		ts.add("delegate", _delegate);
		return ts.toString();
	}
}
