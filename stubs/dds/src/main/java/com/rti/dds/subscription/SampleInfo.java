package com.rti.dds.subscription;

import com.rti.dds.infrastructure.InstanceHandle_t;

/** Stand-in (see DomainParticipantFactory): instance_state 1 alive, 2 disposed, 4 no writers. */
public class SampleInfo {
    public boolean valid_data;
    public int instance_state;
    public InstanceHandle_t instance_handle;
}
