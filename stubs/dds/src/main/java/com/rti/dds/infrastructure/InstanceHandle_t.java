package com.rti.dds.infrastructure;

/** Stand-in (see DomainParticipantFactory): an instance's handle holds its key. */
public final class InstanceHandle_t {

    public final Object value;

    public InstanceHandle_t(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof InstanceHandle_t && value.equals(((InstanceHandle_t) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
