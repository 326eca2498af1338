package com.rti.dds.type.builtin;

import com.rti.dds.domain.DomainParticipantFactory;
import com.rti.dds.infrastructure.InstanceHandle_t;
import com.rti.dds.infrastructure.RETCODE_NO_DATA;
import com.rti.dds.subscription.DataReader;
import com.rti.dds.subscription.DataReaderListener;
import com.rti.dds.subscription.SampleInfo;
import com.rti.dds.topic.Topic;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (see DomainParticipantFactory): keeps the last unread sample of each instance, in the
 * order they arrived, and tells its listener of each one.
 */
public class KeyedBytesDataReader extends DataReader {

    private static final DomainParticipantFactory LOCK = DomainParticipantFactory.get_instance();

    public final Topic topic;
    private final DataReaderListener _listener;
    private final Map<String, Object[]> _unread = new LinkedHashMap<String, Object[]>();

    public KeyedBytesDataReader(Topic topic, DataReaderListener listener) {
        this.topic = topic;
        _listener = listener;
    }

    /** A null sample tells of a change of instance state: 2 disposed, 4 no writers. */
    public void receive(KeyedBytes sample, String key, int instanceState) {
        synchronized (LOCK) {
            _unread.remove(key);
            _unread.put(key, new Object[] { sample, instanceState });
        }
        if (_listener != null) {
            _listener.on_data_available(this);
        }
    }

    /**
     * Unlike DDS, where read_next_sample leaves the sample in the reader marked as read, this stub
     * removes it from the reader.
     */
    public void read_next_sample(KeyedBytes data, SampleInfo info) {
        synchronized (LOCK) {
            Iterator<Map.Entry<String, Object[]>> next = _unread.entrySet().iterator();
            if (!next.hasNext()) {
                throw new RETCODE_NO_DATA();
            }
            Map.Entry<String, Object[]> entry = next.next();
            next.remove();
            KeyedBytes sample = (KeyedBytes) entry.getValue()[0];
            info.valid_data = sample != null;
            info.instance_state = (Integer) entry.getValue()[1];
            info.instance_handle = new InstanceHandle_t(entry.getKey());
            data.key = entry.getKey();
            if (sample != null) {
                data.offset = sample.offset;
                data.length = sample.length;
                data.value = sample.value;
            }
        }
    }

    public String get_key_value(InstanceHandle_t handle) {
        return (String) handle.value;
    }
}
