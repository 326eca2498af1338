/*
 * Tracks scoped EndpointListener services and keeps a map of the endpoints currently known,
 * telling each listener when an endpoint it is interested in appears or goes away. Announcements
 * and cancels update the map and notify listeners from tasks handed to the supplied executor. A
 * newly tracked listener, or one whose properties change, is replayed every endpoint already in
 * the map. The tracker is its own customizer, and the interest object returned for each service
 * reference carries that listener's scope filters between the callbacks.
 */
package com.syvevio.dosgi.discovery;

import com.syvevio.dosgi.util.Utils;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.EndpointListener;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointListenerTracker
    extends ServiceTracker
{
    /**
     * Filter matching {@link org.osgi.service.remoteserviceadmin.EndpointListener}s
     * that declare a scope.
     */
    public static final String                              SCOPE_FILTER =
        "(&(objectClass="
            + EndpointListener.class.getName()
            + ")("
            + EndpointListener.ENDPOINT_LISTENER_SCOPE
            + "=*))";

    private static final Logger                             LOG =
        LoggerFactory.getLogger(EndpointListenerTracker.class);

    private final BundleContext                             _bundleContext;
    private final Executor                                  _executor;
    /**
     * Copy-on-write, so executor tasks iterate a snapshot while tracker callbacks add or remove
     * entries.
     */
    private final CopyOnWriteArrayList<EndpointListenerInterest> _interests =
        new CopyOnWriteArrayList<EndpointListenerInterest>();
    /**
     * Known endpoints keyed by endpoint id; an announcement with an existing id replaces the
     * earlier description.
     */
    private final ConcurrentHashMap<String, EndpointDescription> _descriptions =
        new ConcurrentHashMap<String, EndpointDescription>();



    public EndpointListenerTracker(final BundleContext context,
                                   final Executor executor)
    {
        // A null customizer makes the ServiceTracker use this instance's addingService,
        // modifiedService and removedService, and only services matching SCOPE_FILTER are tracked.
        super(context,
              createEndpointFilter(context),
              null);
        _bundleContext = context;
        _executor = executor;
    }


    public void handleAnnouncement(final EndpointDescription endpoint)
    {
        // The map is updated inside the task, so a rejected task means the endpoint is neither
        // stored nor announced; the error is only logged.
        try
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Stored before notifying so that listeners added later get it replayed.
                    _descriptions.put(endpoint.getId(), endpoint);
                    for (final EndpointListenerInterest ep : _interests)
                    {
                        doNotify(ep, endpoint);
                    }
                }
            });
        }
        catch (RejectedExecutionException rex)
        {
            LOG.error("Could not notify listeners: ", rex);
        }
    }


    public void handleCancel(final String endpointID)
    {
        try
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing first means a second cancel for the same id, or one for an id never
                    // announced, finds null and notifies nobody.
                    EndpointDescription endpoint = _descriptions.remove(endpointID);
                    if (endpoint == null)
                    {
                        return;
                    }

                    for (final EndpointListenerInterest eli : _interests)
                    {
                        doCancel(eli, endpoint);
                    }
                }
            });
        }
        catch (RejectedExecutionException rex)
        {
            LOG.error("Could not notify listeners: ", rex);
        }
    }


    @Override
    public Object addingService(final ServiceReference sref)
    {
        LOG.debug("addingService: {}", sref);
        // Filters come from the listener's scope property as it stands when the service is added.
        Collection<Filter> filters = Utils.getFilters(sref, EndpointListener.ENDPOINT_LISTENER_SCOPE);
        final EndpointListenerInterest eli = new EndpointListenerInterest(sref, filters);
        // Registered before the replay task is queued, so announcements handled from here on also
        // reach this listener.
        _interests.add(eli);
        try
        {
            // Replays every endpoint known when the task runs, so a listener that appears late
            // still learns of existing endpoints.
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    for (final EndpointDescription ed : _descriptions.values())
                    {
                        doNotify(eli, ed);
                    }
                }
            });
        }
        catch (RejectedExecutionException rex)
        {
            LOG.error("Could not notify listeners: ", rex);
        }
        // The returned interest is what the tracker later passes as service to modifiedService and
        // removedService, which is why they cast it.
        return eli;
    }


    @Override
    public void modifiedService(final ServiceReference sref,
                                final Object service)
    {
        LOG.debug("modifiedService: {}", sref);
        final EndpointListenerInterest eli = (EndpointListenerInterest) service;
        Collection<Filter> filters = Utils.getFilters(sref, EndpointListener.ENDPOINT_LISTENER_SCOPE);
        // Replaced in place; the replay below then runs all known endpoints against the new
        // filters.
        eli.setFilters(filters);
        try
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    for (final EndpointDescription ed : _descriptions.values())
                    {
                        doNotify(eli, ed);
                    }
                }
            });
        }
        catch (RejectedExecutionException rex)
        {
            LOG.error("Could not notify listeners: ", rex);
        }
    }


    @Override
    public void removedService(final ServiceReference sref,
                               final Object service)
    {
        LOG.debug("removedService: {}", sref);
        // Tasks that start iterating after this no longer see the listener; a task already
        // iterating keeps its snapshot.
        _interests.remove(service);
        super.remove(sref);
    }


    private void doNotify(final EndpointListenerInterest eli,
                          final EndpointDescription endpoint)
    {
        // Converted once per call, since Filter.match takes a Dictionary.
        Dictionary<String, Object> endpointProperties = getEndpointProperties(endpoint);

        // Filters are tried in collection order and only the first match whose service can be
        // obtained is used; e.g. with (a=1) and (b=2) and an endpoint having both properties,
        // endpointAdded is called once with the (a=1) string.
        for (Filter filter : eli.getFilters())
        {
            if (!filter.match(endpointProperties))
            {
                continue;
            }

            EndpointListener listener =
                (EndpointListener) _bundleContext.getService(eli.getServiceReference());
            // getService returns null once the listener has been unregistered; the loop then tries
            // the remaining filters.
            if (listener == null)
            {
                continue;
            }

            try
            {
                listener.endpointAdded(endpoint, filter.toString());
            }
            catch (RuntimeException e)
            {
                // A listener's runtime exception is logged so the caller's loop still notifies the
                // other listeners.
                LOG.error("Exception during listener notification: {}", listener, e);
            }
            finally
            {
                // Balances the getService above on every path, including when the listener throws.
                _bundleContext.ungetService(eli.getServiceReference());
            }
            // At most one notification per listener and endpoint.
            return;
        }
    }


    private void doCancel(final EndpointListenerInterest eli,
                          final EndpointDescription endpoint)
    {
        // Mirrors doNotify with endpointRemoved but uses the filters current at cancel time, so
        // the reported filter string can differ from the one used on add if setFilters ran in
        // between.
        Dictionary<String, Object> endpointProperties = getEndpointProperties(endpoint);

        for (Filter filter : eli.getFilters())
        {
            if (!filter.match(endpointProperties))
            {
                continue;
            }

            EndpointListener listener =
                (EndpointListener) _bundleContext.getService(eli.getServiceReference());
            if (listener == null)
            {
                continue;
            }

            try
            {
                listener.endpointRemoved(endpoint, filter.toString());
            }
            catch (RuntimeException e)
            {
                LOG.error("Exception during listener notification: {}", listener, e);
            }
            finally
            {
                _bundleContext.ungetService(eli.getServiceReference());
            }
            return;
        }
    }


    /**
     * SCOPE_FILTER is a constant, so the checked syntax exception is rethrown unchecked and would
     * fail tracker construction.
     */
    private static Filter createEndpointFilter(final BundleContext context)
    {
        try
        {
            return context.createFilter(SCOPE_FILTER);
        }
        catch (InvalidSyntaxException e)
        {
            // this should never happen
            throw new IllegalStateException(e);
        }
    }


    private static Dictionary<String, Object> getEndpointProperties(EndpointDescription endpoint)
    {
        Map<String, Object> props = endpoint.getProperties();
        // A map that already is a Dictionary, such as a Hashtable, is used as is; otherwise it is
        // copied into a Hashtable, which throws NullPointerException for any null key or value.
        return props instanceof Dictionary
               ? (Dictionary<String, Object>) props
               : new Hashtable<String, Object>(
                   props);
    }

}
