package com.rti.dds.subscription;

import com.rti.dds.infrastructure.InstanceHandle_t;

/** Stand-in (see DomainParticipantFactory): a reader with a handle of its own. */
public class DataReader {

    private final InstanceHandle_t _handle = new InstanceHandle_t(new Object());

    public InstanceHandle_t get_instance_handle() {
        return _handle;
    }
}
