package com.rti.dds.topic;

import com.rti.dds.type.builtin.KeyedBytesDataReader;
import com.rti.dds.type.builtin.KeyedBytesDataWriter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in (see DomainParticipantFactory): one topic of a domain, shared by its participants. */
public class Topic {

    public final String name;
    public final String type_name;
    /**
     * Shared across the domain, whereas a DDS topic belongs to the participant that created it.
     */
    public final List<KeyedBytesDataReader> readers = new ArrayList<KeyedBytesDataReader>();
    public final List<KeyedBytesDataWriter> writers = new ArrayList<KeyedBytesDataWriter>();

    public Topic(String name, String typeName) {
        this.name = name;
        this.type_name = typeName;
    }

    @Override
    public String toString() {
        return name + "(" + type_name + ")";
    }
}
