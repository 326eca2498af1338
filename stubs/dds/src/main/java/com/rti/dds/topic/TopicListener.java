package com.rti.dds.topic;

/** Stand-in (see DomainParticipantFactory). */
public interface TopicListener {
    void on_inconsistent_topic(Topic topic, InconsistentTopicStatus status);
}
