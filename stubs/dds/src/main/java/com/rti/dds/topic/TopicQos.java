package com.rti.dds.topic;

import com.rti.dds.infrastructure.DurabilityQosPolicyKind;
import com.rti.dds.infrastructure.HistoryQosPolicyKind;
import com.rti.dds.infrastructure.ReliabilityQosPolicyKind;

/** Stand-in (see DomainParticipantFactory): the topic settings the discovery sets. */
public class TopicQos {

    public final Reliability reliability = new Reliability();
    public final Durability durability = new Durability();
    public final History history = new History();

    public static class Reliability {
        public ReliabilityQosPolicyKind kind;
    }

    public static class Durability {
        public DurabilityQosPolicyKind kind;
    }

    public static class History {
        public HistoryQosPolicyKind kind;
        public int depth;
    }

    @Override
    public String toString() {
        return "[" + reliability.kind + ", " + durability.kind + ", " + history.kind + " " + history.depth + "]";
    }
}
