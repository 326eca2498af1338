/*
 * Runs DDS discovery while a DomainParticipantFactory service is available: adding the service
 * builds a discovery around it and starts it, blocking until started, and removal or close stops
 * it and waits.
 */
package com.syvevio.dosgi.discovery.rtidds;

import com.syvevio.dosgi.discovery.RemoteServiceDiscovery;
import com.syvevio.rtidds.util.DomainParticipantFactoryTracker;
import com.rti.dds.domain.DomainParticipantFactory;

import org.osgi.framework.BundleContext;

public class DDSDiscoveryDPFTracker extends DomainParticipantFactoryTracker {

    private RemoteServiceDiscovery _discovery;

    public DDSDiscoveryDPFTracker(BundleContext context) {
        super(context);
    }

    @Override
    public void doAddingService(DomainParticipantFactory factory) {
        _discovery = new RemoteServiceDiscovery(context, new DDSDiscoveryCustomizer(factory));
        _discovery.startAndWait();
    }

    @Override
    public void doModifiedService(DomainParticipantFactory service) {
        // NOOP.
    }

    @Override
    public void doRemovedService(DomainParticipantFactory factory) {
        doClose();
    }

    @Override
    public void doClose() {
        if (_discovery != null) {
            try {
                _discovery.stopAndWait();
            } finally {
                // Null after any stop, even a failed one, so a second close or a removal after
                // close does nothing.
                _discovery = null;
            }
        }
    }
}
