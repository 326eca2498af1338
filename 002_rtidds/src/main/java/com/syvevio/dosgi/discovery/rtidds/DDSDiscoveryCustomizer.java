/*
 * Connects a generic remote service discovery to DDS: local endpoints are published as keyed XML
 * samples on one announcement topic, and samples from other participants are turned back into
 * announcements and cancellations. started builds the participant, topic, reader and writer from
 * the current configuration, and stopped deletes them. announceEndpoint and cancelEndpoint need
 * the writer that started creates. Each endpoint is one DDS instance keyed by its id, so a new
 * announcement replaces the old one and disposing the instance cancels it.
 */
package com.syvevio.dosgi.discovery.rtidds;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.syvevio.dosgi.discovery.RemoteServiceDiscovery;
import com.syvevio.dosgi.discovery.RemoteServiceDiscoveryCustomizer;
import com.syvevio.dosgi.util.MapUtils;
import com.rti.dds.domain.DomainParticipant;
import com.rti.dds.domain.DomainParticipantFactory;
import com.rti.dds.domain.DomainParticipantQos;
import com.rti.dds.infrastructure.DurabilityQosPolicyKind;
import com.rti.dds.infrastructure.HistoryQosPolicyKind;
import com.rti.dds.infrastructure.InstanceHandle_t;
import com.rti.dds.infrastructure.RETCODE_ERROR;
import com.rti.dds.infrastructure.RETCODE_NO_DATA;
import com.rti.dds.infrastructure.ReliabilityQosPolicyKind;
import com.rti.dds.infrastructure.StatusKind;
import com.rti.dds.publication.Publisher;
import com.rti.dds.subscription.DataReader;
import com.rti.dds.subscription.DataReaderAdapter;
import com.rti.dds.subscription.DataReaderListener;
import com.rti.dds.subscription.SampleInfo;
import com.rti.dds.subscription.Subscriber;
import com.rti.dds.topic.InconsistentTopicStatus;
import com.rti.dds.topic.Topic;
import com.rti.dds.topic.TopicAdapter;
import com.rti.dds.topic.TopicListener;
import com.rti.dds.topic.TopicQos;
import com.rti.dds.type.builtin.KeyedBytes;
import com.rti.dds.type.builtin.KeyedBytesDataReader;
import com.rti.dds.type.builtin.KeyedBytesDataWriter;
import com.rti.dds.type.builtin.KeyedBytesTypeSupport;

import java.util.Map;
import java.util.concurrent.ThreadFactory;

import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DDSDiscoveryCustomizer implements RemoteServiceDiscoveryCustomizer {

    private static final Logger LOG = LoggerFactory.getLogger(DDSDiscoveryCustomizer.class);

    private final DomainParticipantFactory _participantFactory;
    private final KeyedBytesTransformer _transformer;

    /**
     * Volatile because updates can come from another thread; only started reads it, so a change
     * takes effect at the next start.
     */
    private volatile Map<String, Object> _configuration;

    private RemoteServiceDiscovery _discovery;
    private DomainParticipant _participant;
    private Topic _topic;
    private KeyedBytesDataReader _reader;
    private KeyedBytesDataWriter _writer;

    public DDSDiscoveryCustomizer(DomainParticipantFactory participantFactory) {
        _participantFactory = Preconditions.checkNotNull(participantFactory, "DomainParticipantFactory");
        _configuration = DDSConstants.getConfigurationDefaults();
        _transformer = new KeyedBytesTransformer();
    }

    protected DomainParticipant createDomainParticipant(Map<String, Object> configProperties) {
        Integer domainId = MapUtils.get(configProperties, DDSConstants.DOMAIN_ID, Integer.class);

        if (domainId == null) {
            throw new IllegalStateException("No domainId found in discoveryConfig");
        }
        DomainParticipantQos qos = new DomainParticipantQos();
        _participantFactory.get_default_participant_qos(qos);
        String initialPeers = MapUtils.get(configProperties, DDSConstants.INITIAL_PEERS, String.class);
        if (!Strings.isNullOrEmpty(initialPeers)) {
            qos.discovery.multicast_receive_addresses.clear();
            qos.discovery.initial_peers.clear();
            //Include shmem in the initial peers
            qos.discovery.initial_peers.add("shmem://");
            for (String p : Splitter.on(',').split(initialPeers)) {
                qos.discovery.initial_peers.add(p);
            }
        }
        // Short liveliness periods so that lost participants are detected quickly
        qos.discovery_config.participant_liveliness_assert_period.sec = 5;
        // Peers assert every 5 s and are dropped after 10 s without one; a lost peer's instances
        // then have no writers, which the listener reports as cancellations.
        qos.discovery_config.participant_liveliness_lease_duration.sec = 10;
        qos.discovery_config.max_liveliness_loss_detection_period.sec = 30;
        DomainParticipant dp = _participantFactory.create_participant(domainId, qos, null, 0);
        if (dp == null) {
            throw new IllegalStateException("Unable to create DDS DomainParticipant");
        }
        return dp;
    }

    protected Topic createTopic(DomainParticipant participant, String name) {
        TopicQos qos = new TopicQos();
        participant.get_default_topic_qos(qos);
        // Reader and writer take these settings from the topic: reliable, transient-local delivery
        // with depth 1 lets a late-joining reader still get the latest sample of each endpoint
        // from a live writer.
        qos.reliability.kind = ReliabilityQosPolicyKind.RELIABLE_RELIABILITY_QOS;
        qos.durability.kind = DurabilityQosPolicyKind.TRANSIENT_LOCAL_DURABILITY_QOS;
        qos.history.kind = HistoryQosPolicyKind.KEEP_LAST_HISTORY_QOS;
        qos.history.depth = 1;
        TopicListener listener = new AnnouncementTopicListener();
        Topic newTopic = participant.create_topic(name, KeyedBytesTypeSupport.get_type_name(), qos, listener, -1073741825);
        if (newTopic == null) {
            throw new IllegalStateException("Unable to create DDS Topic '" + name + "' with QoS " + qos);
        }
        return newTopic;
    }

    protected KeyedBytesDataReader createAnnouncementReader(DomainParticipant participant, Topic announcementTopic) {
        DataReaderListener listener = new AnnouncementListener();
        // Only data-available events reach the listener; the reader takes reliability, durability
        // and history from the topic.
        KeyedBytesDataReader newReader = (KeyedBytesDataReader) participant.create_datareader(announcementTopic, Subscriber.DATAREADER_QOS_USE_TOPIC_QOS, listener, StatusKind.DATA_AVAILABLE_STATUS);
        if (newReader == null) {
            throw new IllegalStateException("Unable to create DDS DataReader");
        }
        participant.ignore_subscription(newReader.get_instance_handle());
        return newReader;
    }

    protected KeyedBytesDataWriter createAnnouncementWriter(DomainParticipant participant, Topic announcementTopic) {
        KeyedBytesDataWriter newWriter = (KeyedBytesDataWriter) participant.create_datawriter(announcementTopic, Publisher.DATAWRITER_QOS_USE_TOPIC_QOS, null, StatusKind.STATUS_MASK_NONE);
        if (newWriter == null) {
            throw new IllegalStateException("Unable to create DDS DataWriter");
        }
        return newWriter;
    }

    @Override
    public ThreadFactory getThreadFactory() {
        ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
        // Threads are named DDSDiscovery-0, DDSDiscovery-1 and so on, and exceptions escaping them
        // are logged.
        tfb.setNameFormat("DDSDiscovery-%d");
        tfb.setUncaughtExceptionHandler(new LoggingExceptionHandler());
        return tfb.build();
    }

    @Override
    public void started(RemoteServiceDiscovery rsd) {
        LOG.debug("starting: {}", this);
        // Set before the reader exists, because its listener may fire as soon as it is created and
        // needs the discovery.
        _discovery = rsd;
        // Locals keep the topic, reader and writer fields unchanged until all four entities exist.
        Topic newTopic = null;
        KeyedBytesDataReader newReader = null;
        KeyedBytesDataWriter newWriter = null;
        try {
            // Assigned straight to the field so the cleanup below can find it when a later step
            // throws.
            _participant = createDomainParticipant(_configuration);
            String topicName = MapUtils.get(_configuration, DDSConstants.ANNOUNCEMENT_TOPIC, String.class);
            newTopic = createTopic(_participant, topicName);
            newReader = createAnnouncementReader(_participant, newTopic);
            newWriter = createAnnouncementWriter(_participant, newTopic);
        } catch (IllegalStateException ex) {
            // Partly created entities are deleted on failure, the participant last; entities never
            // created are still null here and are skipped.
            if (_participant != null) {
                if (newWriter != null) {
                    _participant.delete_datawriter(newWriter);
                }
                if (newReader != null) {
                    _participant.delete_datareader(newReader);
                }
                if (newTopic != null) {
                    _participant.delete_topic(newTopic);
                }
                _participantFactory.delete_participant(_participant);
                _participant = null;
            }
            throw ex;
        }
        _topic = newTopic;
        _reader = newReader;
        _writer = newWriter;
        LOG.debug("started: {}", this);
    }

    @Override
    public void stopped(RemoteServiceDiscovery rsd) {
        LOG.debug("stopping: {}", this);
        try {
            // Contained entities go before the participant, because DDS will not delete a
            // participant that still owns entities.
            if (_participant != null) {
                _participant.delete_datareader(_reader);
                _participant.delete_datawriter(_writer);
                _participant.delete_topic(_topic);
                _participantFactory.delete_participant(_participant);
            }
        } finally {
            // Cleared in finally so it is dropped even if a deletion throws; updatedConfiguration
            // uses it to see whether discovery runs.
            _discovery = null;
            LOG.debug("stopped: {}", this);
        }
    }

    @Override
    public void announceEndpoint(EndpointDescription endpoint) {
        LOG.debug("announceEndpoint: {}", endpoint);
        try {
            // Key is the endpoint id and value the endpoint as XML; registering and then writing
            // with the returned handle publishes or replaces that id's instance, keeping only the
            // newest.
            KeyedBytes data = _transformer.transform(endpoint);
            InstanceHandle_t handle = _writer.register_instance(data);
            _writer.write(data, handle);
        } catch (RETCODE_ERROR e) {
            // Failures are only logged; the caller gets no sign that nothing was published.
            LOG.error("DDS Exception while announcing endpoint:", e);
        }
    }

    @Override
    public void cancelEndpoint(EndpointDescription endpoint) {
        LOG.debug("cancelEndpoint: {}", endpoint);
        try {
            String endpointId = endpoint.getId();
            // Found by the same endpoint id used as key when announcing; disposing makes remote
            // readers see a disposed instance, which AnnouncementListener turns into handleCancel.
            InstanceHandle_t handle = _writer.lookup_instance(endpointId);
            _writer.dispose(endpointId, handle);
        } catch (RETCODE_ERROR e) {
            LOG.error("DDS Exception while cancelling endpoint:", e);
        }
    }

    @Override
    public void remoteAdminEvent(RemoteServiceAdminEvent event) {
        // NOOP.
    }

    @Override
    public Map<String, Object> getConfigurationDefaults() {
        return DDSConstants.getConfigurationDefaults();
    }

    @Override
    public void updatedConfiguration(Map<String, Object> updated) {
        _configuration = updated;
        // The new map waits for the next start; a running discovery keeps its participant and
        // topic.
        if (_discovery!=null && _discovery.isRunning()) {
            LOG.debug("Configuration was updated, but updates at runtime are not yet supported.");
        }
    }

    @Override
    public String toString() {
        Objects.ToStringHelper ts = Objects.toStringHelper(this);
        // Identity hash in hex, as in DDSDiscoveryCustomizer{this=0x1b6d3586}, pairs the started
        // and stopped log lines of one instance.
        ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
        return ts.toString();
    }

    protected class AnnouncementTopicListener extends TopicAdapter {

        @Override
        public void on_inconsistent_topic(Topic topic, InconsistentTopicStatus s) {
            LOG.warn("Inconsistent topic detected: topic={} status={}", topic, s);
        }
    }

    /**
     * Runs on a DDS thread and forwards each sample to the RemoteServiceDiscovery that started
     * stored.
     */
    protected class AnnouncementListener extends DataReaderAdapter {

        /**
         * Reads every waiting sample, as one callback may stand for several; RETCODE_NO_DATA, thrown
         * once none is left, ends the loop and is ignored.
         */
        @Override
        public void on_data_available(DataReader datareader) {
            try {
                KeyedBytesDataReader reader = (KeyedBytesDataReader) datareader;
                while (true) {
                    KeyedBytes data = new KeyedBytes();
                    SampleInfo info = new SampleInfo();
                    reader.read_next_sample(data, info);
                    // Samples without valid data only report a change in the instance's state.
                    if (info.valid_data) {
                        try {
                            EndpointDescription endpoint = _transformer.transform(data);
                            _discovery.handleAnnouncement(endpoint);
                        } catch (IllegalArgumentException iax) {
                            // A malformed sample is skipped and the loop goes on with the next
                            // one.
                            LOG.error("Received malformed endpoint data:", iax);
                        }
                    } else {
                        // instance state 2 = not alive (disposed), 4 = not alive (no writers)
                        if ((info.instance_state == 2) || (info.instance_state == 4)) {
                            // The instance's key is the endpoint id written by announceEndpoint.
                            String endpointId = reader.get_key_value(info.instance_handle);
                            _discovery.handleCancel(endpointId);
                        }
                    }
                }
            } catch (RETCODE_NO_DATA noData) {
                // NOOP.
            } catch (RETCODE_ERROR e) {
                LOG.error("DDS Exception reading announcement:", e);
            }
        }
    }

    /**
     * Passing e last lets SLF4J log its stack trace.
     */
    private class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            LOG.warn("Uncaught exception in thread {}:", t, e);
        }

    }
}
