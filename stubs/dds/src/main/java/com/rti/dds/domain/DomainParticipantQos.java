package com.rti.dds.domain;

import java.util.ArrayList;
import java.util.List;

/** Stand-in (see DomainParticipantFactory): the participant settings the discovery sets. */
public class DomainParticipantQos {

    public final Discovery discovery = new Discovery();
    public final DiscoveryConfig discovery_config = new DiscoveryConfig();

    public static class Discovery {
        public final List<String> initial_peers = new ArrayList<String>();
        public final List<String> multicast_receive_addresses = new ArrayList<String>();
    }

    public static class DiscoveryConfig {
        public final Duration participant_liveliness_assert_period = new Duration();
        public final Duration participant_liveliness_lease_duration = new Duration();
        public final Duration max_liveliness_loss_detection_period = new Duration();
    }

    /**
     * Whole seconds only; DDS durations also carry nanoseconds.
     */
    public static class Duration {
        public int sec;
    }
}
