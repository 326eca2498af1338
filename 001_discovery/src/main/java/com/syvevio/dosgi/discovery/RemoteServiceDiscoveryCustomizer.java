/*
 * Callbacks through which RemoteServiceDiscovery hands lifecycle, configuration, thread creation,
 * RSA events and endpoint announce or cancel work to an implementation.
 */
package com.syvevio.dosgi.discovery;

import java.util.Map;
import java.util.concurrent.ThreadFactory;

import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminEvent;

public interface RemoteServiceDiscoveryCustomizer {

    void started(RemoteServiceDiscovery discovery);

    void stopped(RemoteServiceDiscovery discovery);

    Map<String, Object> getConfigurationDefaults();

    void updatedConfiguration(Map<String, Object> configuration);

    /**
     * Must not return null; doStart rejects null with a NullPointerException.
     */
    ThreadFactory getThreadFactory();

    void remoteAdminEvent(RemoteServiceAdminEvent event);

    void announceEndpoint(EndpointDescription endpoint);

    void cancelEndpoint(EndpointDescription endpoint);

}
