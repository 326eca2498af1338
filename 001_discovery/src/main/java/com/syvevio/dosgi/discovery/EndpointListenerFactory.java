/*
 * Publishes one EndpointListener service as a Guava-managed service whose start registers it and
 * whose stop unregisters it. As a ServiceFactory, it has the framework call getService for each
 * using bundle, and each bundle gets its own EndpointListenerImpl wired to the shared
 * AnnouncementHandler. Listeners handed out stay in _listeners until ungetService or stop closes
 * them, which withdraws their announcements.
 */
package com.syvevio.dosgi.discovery;

import com.google.common.base.Objects;
import com.google.common.util.concurrent.AbstractService;
import com.syvevio.dosgi.util.FrameworkUUID;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.remoteserviceadmin.EndpointListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointListenerFactory extends AbstractService implements ServiceFactory {

	private static final Logger LOG = LoggerFactory.getLogger(EndpointListenerFactory.class);

	private final AnnouncementHandler _discovery;
	
	private final BundleContext _bundleContext;

	/**
	 * Copy-on-write, so doStop can iterate while framework threads add and remove listeners.
	 */
	protected final Set<EndpointListenerImpl> _listeners;

	private ServiceRegistration _serviceRegistration;

	public EndpointListenerFactory(BundleContext bc, AnnouncementHandler discovery) {
		_bundleContext = bc;
		_discovery = discovery;
		_listeners = new CopyOnWriteArraySet<EndpointListenerImpl>();
	}

	@Override
	public void doStart() {
		LOG.debug("starting: {}",this);
		Properties props = new Properties();
		// The scope matches only endpoints whose framework UUID is this framework's own, so
		// listeners hear only about locally exported endpoints.
		String scope = "(&(objectClass=*)(endpoint.framework.uuid=" + FrameworkUUID.get(_bundleContext) + "))";
		props.put("endpoint.listener.scope", scope);
		_serviceRegistration = _bundleContext.registerService(EndpointListener.class.getName(), this, props);
		notifyStarted();
		LOG.debug("started: {}",this);
	}

	@Override
	public void doStop() {
		LOG.debug("stopping: {}",this);
		// Unregistering first lets the framework release each bundle's listener through
		// ungetService; the loop then closes whatever is still held.
		if (_serviceRegistration != null) {
			_serviceRegistration.unregister();
			_serviceRegistration = null;
		}
		// remaining listeners
		for(EndpointListenerImpl epl : _listeners) {
			// close returns at once for a listener that is already closed. A listener closed here
			// and released later is therefore not cancelled twice.
			epl.close();
		}
		notifyStopped();
		LOG.debug("stopped: {}",this);
	}

	public Object getService(Bundle callingBundle, ServiceRegistration registration) {
		EndpointListenerImpl epl = new EndpointListenerImpl(_discovery);
		LOG.debug("getService: created {} for Bundle {}",epl,callingBundle.getSymbolicName());
		_listeners.add(epl);
		return epl;
	}

	public void ungetService(Bundle callingBundle, ServiceRegistration registration, Object service) {
		EndpointListenerImpl epl = (EndpointListenerImpl) service;
		LOG.debug("ungetService: removing {} for Bundle {}",epl,callingBundle.getSymbolicName());
		// Closing only when removal succeeds means a repeated or unknown release closes nothing.
		if(_listeners.remove(epl)) {
			epl.close();
		}
	}

	@Override
	public String toString() {
		Objects.ToStringHelper ts = Objects.toStringHelper(this);
		ts.add("this","0x" + Integer.toHexString(System.identityHashCode(this)));
		ts.add("state",state());
		ts.add("handler",_discovery);
		ts.add("service",_serviceRegistration);
		return ts.toString();
	}

}
