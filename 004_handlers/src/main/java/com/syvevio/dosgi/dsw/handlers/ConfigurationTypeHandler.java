/*
 * Declares the contract for one remote-service strategy: importing builds a consumer-side proxy
 * for an endpoint, and exporting publishes a provider's service.
 */
package com.syvevio.dosgi.dsw.handlers;

import java.util.Collection;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.ExportRegistration;
import org.osgi.service.remoteserviceadmin.ImportRegistration;

public interface ConfigurationTypeHandler {
    /**
     * Returns an object implementing the given classes, created for the consumer bundle's context.
     */
    Object createProxy(ImportRegistration importRegistration, BundleContext consumerContext, EndpointDescription endpoint,
            Collection<Class<?>> classes) throws Exception;

    /**
     * Returns nothing, so any failure surfaces only as a thrown exception.
     */
    void createServer(ExportRegistration exportRegistration, BundleContext providerContext,
            Map<String, Object> serviceProperties, Collection<Class<?>> classes, Object service) throws Exception;
}
