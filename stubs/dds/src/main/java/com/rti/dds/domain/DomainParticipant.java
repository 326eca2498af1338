package com.rti.dds.domain;

import com.rti.dds.infrastructure.InstanceHandle_t;
import com.rti.dds.infrastructure.StatusKind;
import com.rti.dds.subscription.DataReaderListener;
import com.rti.dds.topic.InconsistentTopicStatus;
import com.rti.dds.topic.Topic;
import com.rti.dds.topic.TopicListener;
import com.rti.dds.topic.TopicQos;
import com.rti.dds.type.builtin.KeyedBytesDataReader;
import com.rti.dds.type.builtin.KeyedBytesDataWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in (see DomainParticipantFactory): participants of one domain share its topics by name.
 */
public class DomainParticipant {

    private static final DomainParticipantFactory LOCK = DomainParticipantFactory.get_instance();

    private final Map<String, Topic> _domainTopics;
    private final Set<InstanceHandle_t> _ignored = new HashSet<InstanceHandle_t>();
    private final List<Topic> _topics = new ArrayList<Topic>();
    private final List<KeyedBytesDataReader> _readers = new ArrayList<KeyedBytesDataReader>();
    private final List<KeyedBytesDataWriter> _writers = new ArrayList<KeyedBytesDataWriter>();

    DomainParticipant(Map<String, Topic> domainTopics) {
        _domainTopics = domainTopics;
    }

    /**
     * Unlike DDS, which fills every policy with its default, this stub sets only the history depth
     * and leaves the kinds null. create_topic ignores the QoS in any case.
     */
    public void get_default_topic_qos(TopicQos qos) {
        qos.history.depth = 1;
    }

    /** Returns null, after telling the listener, when the name is taken by a topic of another type. */
    public Topic create_topic(String name, String typeName, TopicQos qos, TopicListener listener, int mask) {
        // In DDS each participant creates its own topic, and a type clash with another
        // participant's topic is reported later through discovery. This stub instead shares one
        // Topic per name across the domain and fails creation at once.
        synchronized (LOCK) {
            Topic topic = _domainTopics.get(name);
            if (topic == null) {
                topic = new Topic(name, typeName);
                _domainTopics.put(name, topic);
            } else if (!topic.type_name.equals(typeName)) {
                if (listener != null) {
                    listener.on_inconsistent_topic(topic, new InconsistentTopicStatus());
                }
                return null;
            }
            _topics.add(topic);
            return topic;
        }
    }

    public void delete_topic(Topic topic) {
        synchronized (LOCK) {
            _topics.remove(topic);
        }
    }

    /** The reader is given the last sample of every alive instance that the topic's writers hold. */
    public KeyedBytesDataReader create_datareader(Topic topic, Object qos, DataReaderListener listener, int mask) {
        synchronized (LOCK) {
            KeyedBytesDataReader reader = new KeyedBytesDataReader(topic,
                    (mask & StatusKind.DATA_AVAILABLE_STATUS) != 0 ? listener : null);
            _readers.add(reader);
            topic.readers.add(reader);
            for (KeyedBytesDataWriter writer : topic.writers) {
                writer.replay(reader);
            }
            return reader;
        }
    }

    public void delete_datareader(KeyedBytesDataReader reader) {
        synchronized (LOCK) {
            if (reader != null && _readers.remove(reader)) {
                reader.topic.readers.remove(reader);
            }
        }
    }

    /** Samples of this participant's writers no longer reach the reader with that handle. */
    public void ignore_subscription(InstanceHandle_t readerHandle) {
        synchronized (LOCK) {
            _ignored.add(readerHandle);
        }
    }

    public boolean ignores(KeyedBytesDataReader reader) {
        return _ignored.contains(reader.get_instance_handle());
    }

    public KeyedBytesDataWriter create_datawriter(Topic topic, Object qos, Object listener, int mask) {
        synchronized (LOCK) {
            KeyedBytesDataWriter writer = new KeyedBytesDataWriter(this, topic);
            _writers.add(writer);
            topic.writers.add(writer);
            return writer;
        }
    }

    /** The readers learn that the writer's alive instances have no writers now. */
    public void delete_datawriter(KeyedBytesDataWriter writer) {
        synchronized (LOCK) {
            if (writer != null && _writers.remove(writer)) {
                writer.lose();
                writer.topic.writers.remove(writer);
            }
        }
    }

    void delete_contained_entities() {
        for (KeyedBytesDataWriter writer : new ArrayList<KeyedBytesDataWriter>(_writers)) {
            delete_datawriter(writer);
        }
        for (KeyedBytesDataReader reader : new ArrayList<KeyedBytesDataReader>(_readers)) {
            delete_datareader(reader);
        }
        _topics.clear();
    }
}
