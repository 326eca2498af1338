/*
 * Tests the SLP discovery against a peer made of a second SLP service agent and user agent in this
 * process, all on a non-default port. Each test starts a framework, sets the discovery's port
 * through configuration admin and starts the peer. The activator is then driven by hand. One test
 * checks that endpoints the peer announces reach a topology manager as added and removed events,
 * and that stopping withdraws the discovery's services. The other checks that local endpoints are
 * announced to the peer and not reported back locally.
 */
package com.syvevio.dosgi.discovery.slp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvevio.dosgi.discovery.TopologyManager;
import com.syvevio.dosgi.discovery.slp.internal.Activator;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.livetribe.slp.SLP;
import org.livetribe.slp.ServiceInfo;
import org.livetribe.slp.sa.ServiceAgent;
import org.livetribe.slp.sa.ServiceNotificationEvent;
import org.livetribe.slp.sa.ServiceNotificationListener;
import org.livetribe.slp.settings.Keys;
import org.livetribe.slp.settings.MapSettings;
import org.livetribe.slp.settings.Settings;
import org.livetribe.slp.ua.UserAgent;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.EndpointListener;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminListener;

/**
 * Runs in a network namespace of its own (see netns/bin/java): the peer is another machine's SLP
 * agents, here in the same process.
 */
public class SLPDiscoveryTest {

	/**
	 * This is not the SLP default of 1427 from SLPConstants. The peer's agents use it directly and
	 * the discovery gets it through configuration.
	 */
	private static final int PORT = 1429;
	private final ServiceInfoTransformer _transformer = new ServiceInfoTransformer();
	/** What the peer's user agent is told: "registered <endpoint id>" or "deregistered <endpoint id>". */
	private final BlockingQueue<String> _peerSees = new LinkedBlockingQueue<String>();
	private Framework _framework;
	private BundleContext _bc;
	private ServiceAgent _peerAgent;
	private UserAgent _peerUser;
	/**
	 * Driven by hand instead of installed as a bundle, so each test decides when the discovery
	 * starts. Its stop checks for a discovery first, so the teardown also copes with a test that
	 * never started it.
	 */
	private final Activator _activator = new Activator();

	@Before
	public void start() throws Exception {
		_framework = TopologyManager.startFramework("slp");
		_bc = _framework.getBundleContext();
		// The discovery is configured for the port the peer uses, not the default one.
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put(SLPConstants.PORT, PORT);
		TopologyManager.playConfigAdmin(_bc, SLPConstants.CONFIG_PID, config);
		Settings settings = new MapSettings();
		settings.put(Keys.PORT_KEY, PORT);
		_peerAgent = SLP.newServiceAgent(settings);
		_peerUser = SLP.newUserAgent(settings);
		// A registration is turned back into an endpoint so its id can be checked. A
		// deregistration is reported by its raw service URL, which is the prefix plus the
		// URL-encoded id.
		_peerUser.addServiceNotificationListener(new ServiceNotificationListener() {
			public void serviceRegistered(ServiceNotificationEvent event) {
				_peerSees.add("registered " + _transformer.transform(event.getService()).getId());
			}

			public void serviceDeregistered(ServiceNotificationEvent event) {
				_peerSees.add("deregistered " + event.getService().getServiceURL().getURL());
			}
		});
		// The peer runs before any test registers with it or starts the discovery.
		_peerAgent.start();
		_peerUser.start();
	}

	@After
	public void stop() throws Exception {
		// Stops the discovery before the peer agents and the framework it uses.
		_activator.stop(_bc);
		_peerUser.stop();
		_peerAgent.stop();
		TopologyManager.stop(_framework);
	}

	@Test
	public void remoteServicesComeInAtStartAndLater() throws Exception {
		// Registered before the discovery starts, so its event can only come from what the
		// discovery finds when it starts, not from a notification.
		EndpointDescription before = TopologyManager.endpoint("remote-before", "remote");
		_peerAgent.register(_transformer.transform(before));
		TopologyManager topologyManager = new TopologyManager();
		// Matches both test endpoints, whose framework uuid is "remote".
		topologyManager.register(_bc, "(endpoint.framework.uuid=remote)");
		_activator.start(_bc);
		// Waits longer than the later waits, since this one also covers the discovery's start.
		Object[] event = topologyManager.next(20);
		assertEquals("added", event[0]);
		assertEquals(before, event[1]);

		// Unlike "remote-before", this id holds characters that URL encoding escapes.
		EndpointDescription later = TopologyManager.endpoint("http://peer:8080/later", "remote");
		ServiceInfo service = _transformer.transform(later);
		_peerAgent.register(service);
		event = topologyManager.next(10);
		assertEquals(later, event[1]);
		// Checked apart from the line above, because EndpointDescription equality goes by the id
		// alone and would not catch lost properties.
		assertEquals(later.getProperties().get("tags"), ((EndpointDescription) event[1]).getProperties().get("tags"));
		_peerAgent.deregister(service.getServiceURL(), service.getLanguage());
		assertEquals("removed", topologyManager.next(10)[0]);

		_activator.stop(_bc);
		// After the stop, none of the three services the discovery offered may still be
		// registered.
		assertNull(TopologyManager.discoveryListener(_bc));
		assertNull(_bc.getServiceReference(ManagedService.class.getName()));
		assertNull(_bc.getServiceReference(RemoteServiceAdminListener.class.getName()));
	}

	@Test
	public void localEndpointsGoOutAndAreNotFedBack() throws Exception {
		// Here the discovery starts before the topology manager registers, the reverse of the
		// other test.
		_activator.start(_bc);
		TopologyManager topologyManager = new TopologyManager();
		topologyManager.register(_bc, "(endpoint.id=*)");
		// Carrying this framework's own uuid makes the endpoint local.
		EndpointDescription local = TopologyManager.endpoint("local-1", _bc.getProperty("org.osgi.framework.uuid"));
		EndpointListener discovery = TopologyManager.discoveryListener(_bc);

		// Fed straight to the discovery's endpoint listener; the null stands for the matched
		// filter.
		discovery.endpointAdded(local, null);
		assertEquals("registered local-1", _peerSees.poll(10, TimeUnit.SECONDS));
		discovery.endpointRemoved(local, null);
		// The URL shows the id as it is, because "local-1" has no character that URL encoding
		// changes.
		assertEquals("deregistered " + ServiceInfoTransformer.DOSGI_SERVICE_PREFIX + "local-1", _peerSees.poll(10, TimeUnit.SECONDS));
		// The filter matches every endpoint, so null here shows the discovery did not report its
		// own announced endpoint back locally.
		assertNull(topologyManager.next(2));
	}
}
