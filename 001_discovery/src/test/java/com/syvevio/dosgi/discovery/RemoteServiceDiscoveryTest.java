/*
 * Drives RemoteServiceDiscovery in an embedded Felix with a customizer that queues its announce
 * and cancel requests as strings instead of sending them. One test feeds local endpoints through
 * the listeners that discovery registers. It checks that a repeated endpoint goes out once and
 * that stopping a bundle cancels what that bundle added. The other test injects remote
 * announcements and cancels directly. It checks which scoped EndpointListeners are told and under
 * which matched filter, including a listener registered late and one whose scope changes.
 */
package com.syvevio.dosgi.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.EndpointListener;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminEvent;

public class RemoteServiceDiscoveryTest {

	/** Records what discovery asks the network to announce and cancel. */
	private final BlockingQueue<String> _sent = new LinkedBlockingQueue<String>();
	private Framework _framework;
	private BundleContext _bc;
	private RemoteServiceDiscovery _discovery;

	@Before
	public void start() throws Exception {
		_framework = TopologyManager.startFramework("discovery");
		_bc = _framework.getBundleContext();
		// Only the announce and cancel callbacks record anything; the defaults hold just a
		// service.pid, and the platform's default thread factory is supplied.
		_discovery = new RemoteServiceDiscovery(_bc, new RemoteServiceDiscoveryCustomizer() {
			public void started(RemoteServiceDiscovery discovery) {}
			public void stopped(RemoteServiceDiscovery discovery) {}
			public Map<String, Object> getConfigurationDefaults() {
				return Collections.<String, Object> singletonMap("service.pid", "test");
			}
			public void updatedConfiguration(Map<String, Object> configuration) {}
			public ThreadFactory getThreadFactory() {
				return Executors.defaultThreadFactory();
			}
			public void remoteAdminEvent(RemoteServiceAdminEvent event) {}
			public void announceEndpoint(EndpointDescription endpoint) {
				_sent.add("announce " + endpoint.getId());
			}
			public void cancelEndpoint(EndpointDescription endpoint) {
				_sent.add("cancel " + endpoint.getId());
			}
		});
		// Started before each test so its listeners already exist when a test looks them up.
		_discovery.startAndWait();
	}

	@After
	public void stop() throws Exception {
		_discovery.stopAndWait();
		TopologyManager.stop(_framework);
	}

	private String sent() throws InterruptedException {
		// Waits up to five seconds and returns null on timeout, so a missing message fails the
		// following assertEquals instead of hanging.
		return _sent.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void localEndpointsGoOutPerCallingBundle() throws Exception {
		// Local endpoints are built with this framework's own UUID.
		String uuid = _bc.getProperty("org.osgi.framework.uuid");
		Bundle other = _bc.installBundle("other", TopologyManager.bundle(new String[] { "Bundle-SymbolicName", "other" }));
		// Started because only a started bundle has a BundleContext through which to look up
		// discovery's listener.
		other.start();
		EndpointListener mine = TopologyManager.discoveryListener(_bc);
		// The same lookup made through another bundle's context is expected to yield a listener
		// tied to that bundle.
		EndpointListener theirs = TopologyManager.discoveryListener(other.getBundleContext());

		mine.endpointAdded(TopologyManager.endpoint("a", uuid), null);
		theirs.endpointAdded(TopologyManager.endpoint("b", uuid), null);
		// The repeated add of b must not cause a second announcement, which the final poll for an
		// empty queue confirms.
		theirs.endpointAdded(TopologyManager.endpoint("b", uuid), null);
		assertEquals("announce a", sent());
		assertEquals("announce b", sent());

		// Stopping the bundle releases its listener, which cancels what that bundle added.
		other.stop();
		assertEquals("cancel b", sent());
		// The listener that added a is still registered, so a is cancelled only by this explicit
		// removal; afterwards the queue must stay empty for a full second.
		mine.endpointRemoved(TopologyManager.endpoint("a", uuid), null);
		assertEquals("cancel a", sent());
		assertNull(_sent.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void remoteEndpointsReachMatchingListenersOnce() throws Exception {
		EndpointDescription remote = TopologyManager.endpoint("r1", "remote");
		TopologyManager early = new TopologyManager();
		// Two filters match r1, the UUID one and (objectClass=*); the test expects a single added
		// event naming the UUID filter, the earlier of the two.
		early.register(_bc, "(endpoint.id=none)", "(endpoint.framework.uuid=remote)", "(objectClass=*)");
		TopologyManager unrelated = new TopologyManager();
		// The registration is kept so its scope can be replaced later; this scope does not match
		// r1.
		ServiceRegistration unrelatedRegistration = unrelated.register(_bc, "(endpoint.framework.uuid=elsewhere)");

		// Called directly, as if the announcement had arrived from the network.
		_discovery.handleAnnouncement(remote);
		assertArrayEquals(new Object[] { "added", remote, "(endpoint.framework.uuid=remote)" }, early.next(5));

		// A listener that arrives later is replayed what is known.
		TopologyManager late = new TopologyManager();
		late.register(_bc, "(endpoint.id=r1)");
		assertArrayEquals(new Object[] { "added", remote, "(endpoint.id=r1)" }, late.next(5));

		// A scope change re-sends under the new scope.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(EndpointListener.ENDPOINT_LISTENER_SCOPE, "(objectClass=org.example.Greeter)");
		// setProperties replaces the whole property set, so the Greeter filter becomes the
		// listener's only scope and now matches r1.
		unrelatedRegistration.setProperties(props);
		assertArrayEquals(new Object[] { "added", remote, "(objectClass=org.example.Greeter)" }, unrelated.next(5));

		// An id that was never announced must produce no event; the null check on early at the end
		// confirms nothing extra arrived.
		_discovery.handleCancel("unknown");
		_discovery.handleCancel("r1");
		// Each listener's removed event carries the same matched filter as its added event.
		assertArrayEquals(new Object[] { "removed", remote, "(endpoint.framework.uuid=remote)" }, early.next(5));
		assertArrayEquals(new Object[] { "removed", remote, "(endpoint.id=r1)" }, late.next(5));
		assertNull(early.next(1));
	}
}
