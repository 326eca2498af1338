package com.rti.dds.type.builtin;

/** Stand-in (see DomainParticipantFactory): a keyed sample of bytes. */
public class KeyedBytes {
    public String key;
    public int offset;
    public int length;
    public byte[] value;

    KeyedBytes copy() {
        KeyedBytes copy = new KeyedBytes();
        copy.key = key;
        copy.offset = offset;
        copy.length = length;
        copy.value = value == null ? null : value.clone();
        return copy;
    }
}
