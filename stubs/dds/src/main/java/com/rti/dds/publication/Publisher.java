package com.rti.dds.publication;

/** Stand-in (see DomainParticipantFactory): writers take their topic's QoS. */
public interface Publisher {
    Object DATAWRITER_QOS_USE_TOPIC_QOS = "DATAWRITER_QOS_USE_TOPIC_QOS";
}
