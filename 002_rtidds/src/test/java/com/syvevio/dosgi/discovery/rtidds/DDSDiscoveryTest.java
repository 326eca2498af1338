/*
 * Tests DDS-based discovery in an embedded Felix against a peer participant made in the same
 * process from the factory singleton. The peer reads and writes KeyedBytes samples on the
 * announcement topic. The tests check four things: that remote writes and disposals reach a scoped
 * EndpointListener, and that local endpoints leave as samples and disposals. They also check that
 * one reader callback drains several waiting samples, one of them at an offset, and that a
 * configured domain id is used until the factory service goes away. A separate test expects the
 * activator to refuse to start.
 */
package com.syvevio.dosgi.discovery.rtidds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rti.dds.domain.DomainParticipant;
import com.rti.dds.domain.DomainParticipantFactory;
import com.rti.dds.domain.DomainParticipantQos;
import com.rti.dds.infrastructure.StatusKind;
import com.rti.dds.publication.Publisher;
import com.rti.dds.subscription.SampleInfo;
import com.rti.dds.subscription.Subscriber;
import com.rti.dds.topic.Topic;
import com.rti.dds.topic.TopicQos;
import com.rti.dds.type.builtin.KeyedBytes;
import com.rti.dds.type.builtin.KeyedBytesDataReader;
import com.rti.dds.type.builtin.KeyedBytesDataWriter;
import com.rti.dds.type.builtin.KeyedBytesTypeSupport;
import com.syvevio.dosgi.discovery.RemoteServiceDiscovery;
import com.syvevio.dosgi.discovery.TopologyManager;
import com.syvevio.dosgi.discovery.rtidds.internal.Activator;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.EndpointListener;

public class DDSDiscoveryTest {

	/**
	 * One process-wide factory, used both for the peer and as the service the tests register.
	 */
	private static final DomainParticipantFactory FACTORY = DomainParticipantFactory.get_instance();
	private final KeyedBytesTransformer _transformer = new KeyedBytesTransformer();
	/** What the peer's reader receives: {KeyedBytes, SampleInfo}. */
	private final BlockingQueue<Object[]> _peerSamples = new LinkedBlockingQueue<Object[]>();
	private Framework _framework;
	private BundleContext _bc;
	private DomainParticipant _peer;
	private KeyedBytesDataWriter _peerWriter;

	@Before
	public void start() throws Exception {
		_framework = TopologyManager.startFramework("dds");
		_bc = _framework.getBundleContext();
	}

	@After
	public void stop() throws Exception {
		// The framework is stopped before the peer is deleted; _peer stays null in tests that
		// never call startPeer.
		TopologyManager.stop(_framework);
		if (_peer != null) {
			FACTORY.delete_participant(_peer);
		}
	}

	/** A participant of another framework on the announcement topic. */
	private void startPeer(int domain) {
		// Participants on different domain ids do not see each other, so the peer only meets
		// discovery on the domain discovery joins: 0 in one test and the configured 7 in another.
		_peer = FACTORY.create_participant(domain, new DomainParticipantQos(), null, 0);
		Topic topic = _peer.create_topic(DDSConstants.ANNOUNCEMENT_TOPIC_VALUE, KeyedBytesTypeSupport.get_type_name(), new TopicQos(), null, 0);
		// Each DATA_AVAILABLE callback reads a single sample with read_next_sample and queues its
		// data together with its SampleInfo.
		KeyedBytesDataReader reader = _peer.create_datareader(topic, Subscriber.DATAREADER_QOS_USE_TOPIC_QOS, r -> {
			KeyedBytes data = new KeyedBytes();
			SampleInfo info = new SampleInfo();
			((KeyedBytesDataReader) r).read_next_sample(data, info);
			_peerSamples.add(new Object[] { data, info });
		}, StatusKind.DATA_AVAILABLE_STATUS);
		_peer.ignore_subscription(reader.get_instance_handle());
		_peerWriter = _peer.create_datawriter(topic, Publisher.DATAWRITER_QOS_USE_TOPIC_QOS, null, 0);
	}

	private Object[] peerSample() throws InterruptedException {
		// Waits up to ten seconds and returns null on timeout, so the indexing that follows then
		// throws NullPointerException.
		return _peerSamples.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void licenceRefusesStart() throws Exception {
		try {
			// start is expected to throw IllegalStateException with a message that quotes 'rsa'.
			new Activator().start(_bc);
			fail();
		} catch (IllegalStateException refused) {
			assertTrue(refused.getMessage().contains("'rsa'"));
		}
		// A factory registered after the refused start must not bring up a discovery listener.
		_bc.registerService(DomainParticipantFactory.class.getName(), FACTORY, null);
		assertNull(TopologyManager.discoveryListener(_bc));
	}

	@Test
	public void endpointsTravelBothWaysOverTheTopic() throws Exception {
		// Opened before any factory is registered; the discovery effects checked below are
		// expected only after the factory registration.
		DDSDiscoveryDPFTracker tracker = new DDSDiscoveryDPFTracker(_bc);
		tracker.open();
		startPeer(0);
		_bc.registerService(DomainParticipantFactory.class.getName(), FACTORY, null);
		TopologyManager topologyManager = new TopologyManager();
		topologyManager.register(_bc, "(endpoint.framework.uuid=remote)");

		EndpointDescription remote = TopologyManager.endpoint("r1", "remote");
		KeyedBytes data = _transformer.transform(remote);
		// The instance handle from register_instance lets the later dispose address r1 by its key.
		_peerWriter.write(data, _peerWriter.register_instance(data));
		Object[] event = topologyManager.next(10);
		assertEquals("added", event[0]);
		assertEquals(remote, event[1]);
		// EndpointDescription equality compares only the ids, so the tags list is compared on its
		// own.
		assertEquals(remote.getProperties().get("tags"), ((EndpointDescription) event[1]).getProperties().get("tags"));
		// Disposing the instance keyed r1 is expected to arrive as a removed event.
		_peerWriter.dispose("r1", _peerWriter.lookup_instance("r1"));
		assertEquals("removed", topologyManager.next(10)[0]);
		_peerWriter.write(data, _peerWriter.register_instance(data));
		assertEquals("added", topologyManager.next(10)[0]);
		// Deleting the writer of a live instance, rather than disposing it, must also remove the
		// endpoint.
		_peer.delete_datawriter(_peerWriter);
		assertEquals("removed", topologyManager.next(10)[0]);

		EndpointDescription local = TopologyManager.endpoint("l1", _bc.getProperty("org.osgi.framework.uuid"));
		EndpointListener discovery = TopologyManager.discoveryListener(_bc);
		discovery.endpointAdded(local, null);
		// The first sample the peer reads is decoded with the same transformer and must equal the
		// local endpoint, with its Integer port intact.
		EndpointDescription received = _transformer.transform((KeyedBytes) peerSample()[0]);
		assertEquals(local, received);
		assertEquals(8080, received.getProperties().get("port"));
		discovery.endpointRemoved(local, null);
		// The removal reaches the peer as a sample without valid data, whose instance_state the
		// test expects to be 2.
		SampleInfo disposed = (SampleInfo) peerSample()[1];
		assertFalse(disposed.valid_data);
		assertEquals(2, disposed.instance_state);
		tracker.close();
	}

	@Test
	public void oneCallbackReadsEveryWaitingSampleWithinItsOffsetAndLength() throws Exception {
		DDSDiscoveryCustomizer customizer = new DDSDiscoveryCustomizer(FACTORY);
		RemoteServiceDiscovery discovery = new RemoteServiceDiscovery(_bc, customizer);
		discovery.startAndWait();
		TopologyManager topologyManager = new TopologyManager();
		topologyManager.register(_bc, "(endpoint.framework.uuid=remote)");

		// Two samples wait in the reader before its listener runs once; the second lies inside a
		// larger buffer.
		KeyedBytesDataReader reader = new KeyedBytesDataReader(null, null);
		reader.receive(_transformer.transform(TopologyManager.endpoint("r1", "remote")), "r1", 1);
		KeyedBytes data = _transformer.transform(TopologyManager.endpoint("r2", "remote"));
		// Example: with data.length L, the r2 bytes sit at [3, 3+L) of an L+8 buffer, leaving 3
		// padding bytes before them and 5 after, so decoding must honour both offset and length.
		byte[] buffer = new byte[data.length + 8];
		System.arraycopy(data.value, 0, buffer, 3, data.length);
		data.value = buffer;
		data.offset = 3;
		reader.receive(data, "r2", 1);
		// A single on_data_available call must deliver r1 and then r2, so both waiting samples are
		// read in one callback.
		customizer.new AnnouncementListener().on_data_available(reader);

		assertEquals("r1", ((EndpointDescription) topologyManager.next(10)[1]).getId());
		assertEquals("r2", ((EndpointDescription) topologyManager.next(10)[1]).getId());
		discovery.stopAndWait();
	}

	@Test
	public void configuredDomainIsUsedUntilTheFactoryGoes() throws Exception {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		// Domain id 7, delivered once discovery's ManagedService registers under CONFIG_PID.
		config.put(DDSConstants.DOMAIN_ID, 7);
		TopologyManager.playConfigAdmin(_bc, DDSConstants.CONFIG_PID, config);
		// Delivery is arranged before the tracker opens, so a ManagedService registered afterwards
		// is seen by the listener that playConfigAdmin added.
		new DDSDiscoveryDPFTracker(_bc).open();
		startPeer(7);
		ServiceRegistration factory = _bc.registerService(DomainParticipantFactory.class.getName(), FACTORY, null);

		TopologyManager.discoveryListener(_bc).endpointAdded(TopologyManager.endpoint("l2", _bc.getProperty("org.osgi.framework.uuid")), null);
		// The sample key is the endpoint id, and only a peer on domain 7 could read it, so the
		// configured domain was joined.
		assertEquals("l2", ((KeyedBytes) peerSample()[0]).key);

		// Unregistering the factory must withdraw discovery's listener and dispose l2, which the
		// peer sees as a sample keyed l2 without valid data.
		factory.unregister();
		assertNull(TopologyManager.discoveryListener(_bc));
		Object[] gone = peerSample();
		assertEquals("l2", ((KeyedBytes) gone[0]).key);
		assertFalse(((SampleInfo) gone[1]).valid_data);
	}
}
