/*
 * Tracks the endpoints that one bundle's listener has been told about and mirrors each change to
 * the AnnouncementHandler. It announces on add, cancels on remove and cancels all on close.
 * Handler exceptions are logged and are not passed back to the framework.
 */
package com.syvevio.dosgi.discovery;

import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.EndpointListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndpointListenerImpl implements EndpointListener {

	private static final Logger LOG = LoggerFactory.getLogger(EndpointListenerImpl.class);

	private final AnnouncementHandler _discovery;


	/**
	 * Holds the endpoints that have been announced and is guarded by its own monitor. An endpoint
	 * stays here even if announceEndpoint threw.
	 */
	private final Set<EndpointDescription> _endpoints = new HashSet<EndpointDescription>();
	/**
	 * Read outside the lock for a quick exit. close sets it before taking the lock, so an add
	 * waiting on the lock sees it.
	 */
	private volatile boolean _closed = false;

	public EndpointListenerImpl(AnnouncementHandler discovery) {
		_discovery = discovery;
	}

	public void endpointAdded(EndpointDescription endpoint, String matchedFilter) {
		if(_closed) {
			return;
		}
		synchronized (_endpoints) {
			// A duplicate add is ignored, as is a remove of an endpoint never added; so is an add
			// that waited here while close ran.
			if(!_closed && _endpoints.add(endpoint)) {
				try {
					_discovery.announceEndpoint(endpoint);
				} catch (Exception ex) {
					LOG.error("Exception in announceEndpoint:", ex);
				}
			}
		}
	}

	public void endpointRemoved(EndpointDescription endpoint, String matchedFilter) {
		if(_closed) {
			return;
		}
		synchronized (_endpoints) {
			// Needs no closed check inside the lock: close empties the set, so remove finds
			// nothing afterwards.
			if(_endpoints.remove(endpoint)) {
				try {
					_discovery.cancelEndpoint(endpoint);
				} catch (Exception ex) {
					LOG.error("Exception in cancelEndpoint:", ex);
				}
			}
		}
	}

	public void close() {
		// Two concurrent closes can both pass this check. The second then cancels nothing, because
		// the first has cleared the set inside the lock.
		if(_closed) {
			return;
		}
		LOG.debug("closing: {}",this);
		_closed = true;
		synchronized (_endpoints) {
			for(EndpointDescription endpoint : _endpoints) {
				try {
					_discovery.cancelEndpoint(endpoint);
				} catch (Exception ex) {
					LOG.error("Exception in cancelEndpoint:", ex);
				}
			}
			_endpoints.clear();
		}
	}

	@Override
	public String toString() {
		Objects.ToStringHelper ts = Objects.toStringHelper(this);
		ts.add("this","0x" + Integer.toHexString(System.identityHashCode(this)));
		ts.add("closed",_closed);
		ts.add("handler",_discovery);
		return ts.toString();
	}

}
