package com.rti.dds.infrastructure;

/** Stand-in (see DomainParticipantFactory): a read that found no unread sample. */
public class RETCODE_NO_DATA extends RETCODE_ERROR {

    public RETCODE_NO_DATA() {
        super("no data");
    }
}
