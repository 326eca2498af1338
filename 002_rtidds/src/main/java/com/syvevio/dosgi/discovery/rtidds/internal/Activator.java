/*
 * Checks the "rsa" license feature against the bundle's Bundle-Version header, then opens a DDS
 * discovery tracker on start and closes it on stop.
 */
package com.syvevio.dosgi.discovery.rtidds.internal;

import com.syvevio.dosgi.discovery.rtidds.DDSDiscoveryDPFTracker;
import com.syvevio.util.license.License;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

	private ServiceTracker _dpfTracker;
	
	public synchronized void start(BundleContext context) throws Exception {
		// If this check throws, no tracker is created, so stop finds the field null and skips
		// close.
		verifyLicense(context);
		_dpfTracker = new DDSDiscoveryDPFTracker(context);
        _dpfTracker.open();
	}

	public synchronized void stop(BundleContext context) throws Exception {
		if(_dpfTracker != null)
			_dpfTracker.close();
	}

    protected void verifyLicense(BundleContext context)
    {
        Object version = context.getBundle().getHeaders().get("Bundle-Version");
        License.requireFeature("rsa", version.toString());
    }
}
