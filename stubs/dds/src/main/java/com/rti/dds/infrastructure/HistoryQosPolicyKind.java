package com.rti.dds.infrastructure;

/** Stand-in (see DomainParticipantFactory): the stand-in's topics always behave this way. */
public enum HistoryQosPolicyKind {
    KEEP_LAST_HISTORY_QOS
}
