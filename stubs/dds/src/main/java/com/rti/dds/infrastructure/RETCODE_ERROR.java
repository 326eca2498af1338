package com.rti.dds.infrastructure;

/** Stand-in (see DomainParticipantFactory): a failed DDS call. */
public class RETCODE_ERROR extends RuntimeException {

    public RETCODE_ERROR(String message) {
        super(message);
    }
}
