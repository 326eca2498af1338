/*
 * Builds two bundles in memory and checks which endpoint description files the finder reads from
 * each. Without a Remote-Service header, only the valid .xml entry under OSGI-INF/remote-service
 * may yield a description. With the header, only the path it names is read and the default
 * directory is passed over.
 */
package com.syvevio.dosgi.discovery;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.service.remoteserviceadmin.EndpointDescription;

public class EndpointDescriptionFinderTest {

	/**
	 * The single %s takes the endpoint id, giving a minimal description with an id, imported
	 * configs and one objectClass.
	 */
	private static final String ENDPOINT = "<endpoint-descriptions xmlns='http://www.osgi.org/xmlns/rsa/v1.0.0'><endpoint-description>"
			+ "<property name='endpoint.id' value='%s'/><property name='service.imported.configs' value='c'/>"
			+ "<property name='objectClass'><array><value>org.example.Greeter</value></array></property>"
			+ "</endpoint-description></endpoint-descriptions>";

	private Framework _framework;

	@After
	public void stop() throws Exception {
		TopologyManager.stop(_framework);
	}

	@Test
	public void findsDefaultDirectoryAndHeaderLocation() throws Exception {
		_framework = TopologyManager.startFramework("finder");
		// Installing is enough: the finder is handed each Bundle object directly, so neither
		// bundle is started.
		Bundle plain = _framework.getBundleContext().installBundle("plain", TopologyManager.bundle(
				new String[] { "Bundle-SymbolicName", "plain" },
				"OSGI-INF/remote-service/good.xml", String.format(ENDPOINT, "ep-good"),
				"OSGI-INF/remote-service/bad.xml", "<endpoint-descriptions",
				"OSGI-INF/remote-service/other.txt", String.format(ENDPOINT, "ep-other")));
		Bundle header = _framework.getBundleContext().installBundle("header", TopologyManager.bundle(
				new String[] { "Bundle-SymbolicName", "header", "Remote-Service", "conf/endpoints.xml" },
				"conf/endpoints.xml", String.format(ENDPOINT, "ep-header"),
				"OSGI-INF/remote-service/ignored.xml", String.format(ENDPOINT, "ep-ignored")));

		EndpointDescriptionFinder finder = new EndpointDescriptionFinder();
		List<EndpointDescription> found = finder.getEndpointDescriptions(plain);
		// Three entries but one expected result: the truncated bad.xml and the .txt entry must
		// contribute nothing.
		assertEquals(1, found.size());
		assertEquals("ep-good", found.get(0).getId());
		found = finder.getEndpointDescriptions(header);
		// ignored.xml lies in the default directory, yet the header's location is expected to
		// replace that directory rather than add to it.
		assertEquals(1, found.size());
		assertEquals("ep-header", found.get(0).getId());
	}
}
