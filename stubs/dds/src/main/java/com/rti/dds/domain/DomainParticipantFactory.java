/*
 * Stand-in for the DDS provider's API, which no registry serves: domains, topics and samples live
 * in this process only, and every topic behaves as reliable, transient-local and keep-last 1 per
 * key. Only the members that the DDS discovery bundle calls are here.
 */
package com.rti.dds.domain;

import com.rti.dds.topic.Topic;

import java.util.HashMap;
import java.util.Map;

/**
 * The one factory of the process; all stand-in state is guarded by it.
 */
public class DomainParticipantFactory {

    private static final DomainParticipantFactory INSTANCE = new DomainParticipantFactory();

    /** The topics of each domain, by name. */
    final Map<Integer, Map<String, Topic>> _domains = new HashMap<Integer, Map<String, Topic>>();

    public static DomainParticipantFactory get_instance() {
        return INSTANCE;
    }

    public void get_default_participant_qos(DomainParticipantQos qos) {
        qos.discovery.initial_peers.clear();
        qos.discovery.initial_peers.add("shmem://");
        qos.discovery.multicast_receive_addresses.clear();
    }

    public synchronized DomainParticipant create_participant(int domainId, DomainParticipantQos qos,
            Object listener, int mask) {
        if (!_domains.containsKey(domainId)) {
            _domains.put(domainId, new HashMap<String, Topic>());
        }
        return new DomainParticipant(_domains.get(domainId));
    }

    public synchronized void delete_participant(DomainParticipant participant) {
        participant.delete_contained_entities();
    }
}
