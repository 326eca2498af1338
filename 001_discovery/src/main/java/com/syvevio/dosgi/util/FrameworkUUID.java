package com.syvevio.dosgi.util;

import org.osgi.framework.BundleContext;

/**
 * The UUID that identifies this framework instance to remote discovery peers.
 */
public class FrameworkUUID {

	public static final String FRAMEWORK_UUID = "org.osgi.framework.uuid"; //$NON-NLS-1$

	public static String get(BundleContext bc) {
		// Null when the framework defines no such property.
		return bc.getProperty(FRAMEWORK_UUID);
	}
}
