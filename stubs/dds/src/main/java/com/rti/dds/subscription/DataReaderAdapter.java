package com.rti.dds.subscription;

/** Stand-in (see DomainParticipantFactory). */
public class DataReaderAdapter implements DataReaderListener {
    public void on_data_available(DataReader reader) {
    }
}
