package com.rti.dds.infrastructure;

/** Stand-in (see DomainParticipantFactory): the stand-in's topics always behave this way. */
public enum DurabilityQosPolicyKind {
    TRANSIENT_LOCAL_DURABILITY_QOS
}
