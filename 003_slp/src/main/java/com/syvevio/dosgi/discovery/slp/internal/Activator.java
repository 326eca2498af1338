/*
 * Starts one SLP discovery on bundle start and waits until it runs. On stop it waits until that
 * discovery has stopped. Both methods hold the same lock.
 */
package com.syvevio.dosgi.discovery.slp.internal;

import com.syvevio.dosgi.discovery.slp.SLPDiscovery;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private SLPDiscovery _discovery;

	public synchronized void start(BundleContext context) throws Exception {
		_discovery = new SLPDiscovery(context);
		_discovery.startAndWait();
	}

	public synchronized void stop(BundleContext context) throws Exception {
		if(_discovery != null)
			_discovery.stopAndWait();
	}
}
