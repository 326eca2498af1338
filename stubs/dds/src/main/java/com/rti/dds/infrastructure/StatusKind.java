package com.rti.dds.infrastructure;

/** Stand-in (see DomainParticipantFactory): listener masks. */
public class StatusKind {
    public static final int STATUS_MASK_NONE = 0;
    public static final int DATA_AVAILABLE_STATUS = 1 << 10;
}
