package com.rti.dds.type.builtin;

/** Stand-in (see DomainParticipantFactory). */
public class KeyedBytesTypeSupport {
    public static String get_type_name() {
        return "DDS::KeyedOctets";
    }
}
