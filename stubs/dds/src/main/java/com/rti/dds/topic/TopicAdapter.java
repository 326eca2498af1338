package com.rti.dds.topic;

/** Stand-in (see DomainParticipantFactory). */
public class TopicAdapter implements TopicListener {
    public void on_inconsistent_topic(Topic topic, InconsistentTopicStatus status) {
    }
}
