package com.rti.dds.topic;

/** Stand-in (see DomainParticipantFactory): a topic name already taken by another type. */
public class InconsistentTopicStatus {
}
