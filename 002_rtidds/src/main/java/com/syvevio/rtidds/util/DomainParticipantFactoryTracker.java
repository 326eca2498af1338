/*
 * Adapts OSGi's ServiceTracker to DomainParticipantFactory services. Each tracked service is
 * fetched from the registry, passed to a subclass hook, and kept as the tracked object, so the
 * modify and remove callbacks hand the same factory to their hooks. On removal the hook runs
 * before the service is released. Closing calls doClose only after the base class has stopped
 * tracking and delivered its removals.
 */
package com.syvevio.rtidds.util;

import com.rti.dds.domain.DomainParticipantFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the DomainParticipantFactory services and hands each factory to the subclass.
 */
public abstract class DomainParticipantFactoryTracker extends ServiceTracker {

    public DomainParticipantFactoryTracker(BundleContext context) {
        super(context, DomainParticipantFactory.class.getName(), null);
    }

    @Override
    public Object addingService(ServiceReference reference) {
        DomainParticipantFactory factory = (DomainParticipantFactory) context.getService(reference);
        doAddingService(factory);
        return factory;
    }

    @Override
    public void modifiedService(ServiceReference reference, Object service) {
        doModifiedService((DomainParticipantFactory) service);
    }

    @Override
    public void removedService(ServiceReference reference, Object service) {
        doRemovedService((DomainParticipantFactory) service);
        // Released after the hook, so the factory is still held while the subclass winds down its
        // use of it.
        context.ungetService(reference);
    }

    @Override
    public void close() {
        super.close();
        doClose();
    }

    public abstract void doAddingService(DomainParticipantFactory factory);

    public abstract void doModifiedService(DomainParticipantFactory factory);

    public abstract void doRemovedService(DomainParticipantFactory factory);

    public abstract void doClose();
}
