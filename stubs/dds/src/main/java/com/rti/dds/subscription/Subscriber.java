package com.rti.dds.subscription;

/** Stand-in (see DomainParticipantFactory): readers take their topic's QoS. */
public interface Subscriber {
    Object DATAREADER_QOS_USE_TOPIC_QOS = "DATAREADER_QOS_USE_TOPIC_QOS";
}
