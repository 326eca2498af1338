package com.rti.dds.infrastructure;

/** Stand-in (see DomainParticipantFactory): the stand-in's topics always behave this way. */
public enum ReliabilityQosPolicyKind {
    RELIABLE_RELIABILITY_QOS
}
