package com.rti.dds.internal;

import com.rti.dds.domain.DomainParticipantFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in (see DomainParticipantFactory): plays the DDS provider, which offers its participant
 * factory as an OSGi service.
 */
public class Activator implements BundleActivator {

    public void start(BundleContext context) {
        context.registerService(DomainParticipantFactory.class.getName(), DomainParticipantFactory.get_instance(), null);
    }

    public void stop(BundleContext context) {
    }
}
