package com.rti.dds.type.builtin;

import com.rti.dds.domain.DomainParticipant;
import com.rti.dds.domain.DomainParticipantFactory;
import com.rti.dds.infrastructure.InstanceHandle_t;
import com.rti.dds.infrastructure.RETCODE_ERROR;
import com.rti.dds.topic.Topic;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (see DomainParticipantFactory): keeps the last sample of each alive instance and hands
 * every sample to the topic's readers that its participant does not ignore.
 */
public class KeyedBytesDataWriter {

    private static final DomainParticipantFactory LOCK = DomainParticipantFactory.get_instance();

    private final DomainParticipant _participant;
    public final Topic topic;
    /** Registered instances by key, with their last sample (null before the first write). */
    private final Map<String, KeyedBytes> _instances = new LinkedHashMap<String, KeyedBytes>();

    public KeyedBytesDataWriter(DomainParticipant participant, Topic topic) {
        _participant = participant;
        this.topic = topic;
    }

    public InstanceHandle_t register_instance(KeyedBytes data) {
        synchronized (LOCK) {
            if (!_instances.containsKey(data.key)) {
                _instances.put(data.key, null);
            }
            return new InstanceHandle_t(data.key);
        }
    }

    /** Null when no instance has that key. */
    public InstanceHandle_t lookup_instance(String key) {
        synchronized (LOCK) {
            return _instances.containsKey(key) ? new InstanceHandle_t(key) : null;
        }
    }

    public void write(KeyedBytes data, InstanceHandle_t handle) {
        synchronized (LOCK) {
            KeyedBytes sample = data.copy();
            _instances.put(sample.key, sample);
            for (KeyedBytesDataReader reader : topic.readers) {
                deliver(reader, sample, sample.key, 1);
            }
        }
    }

    public void dispose(String key, InstanceHandle_t handle) {
        synchronized (LOCK) {
            if (handle == null || !_instances.containsKey(key)) {
                throw new RETCODE_ERROR("No instance with key " + key);
            }
            _instances.remove(key);
            for (KeyedBytesDataReader reader : topic.readers) {
                deliver(reader, null, key, 2);
            }
        }
    }

    /** Transient-local: a new reader gets the last sample of every alive instance. */
    public void replay(KeyedBytesDataReader reader) {
        for (KeyedBytes sample : _instances.values()) {
            if (sample != null) {
                deliver(reader, sample, sample.key, 1);
            }
        }
    }

    /** The writer is gone: its alive instances have no writers now. */
    public void lose() {
        for (String key : _instances.keySet()) {
            for (KeyedBytesDataReader reader : topic.readers) {
                deliver(reader, null, key, 4);
            }
        }
        _instances.clear();
    }

    private void deliver(KeyedBytesDataReader reader, KeyedBytes sample, String key, int state) {
        if (!_participant.ignores(reader)) {
            reader.receive(sample == null ? null : sample.copy(), key, state);
        }
    }
}
