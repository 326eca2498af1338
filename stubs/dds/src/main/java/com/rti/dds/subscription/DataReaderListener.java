package com.rti.dds.subscription;

/** Stand-in (see DomainParticipantFactory): told once for each sample that reaches a reader. */
public interface DataReaderListener {
    void on_data_available(DataReader reader);
}
