/*
 * Holds one tracked listener's service reference together with its scope filters, which can be
 * replaced later.
 */
package com.syvevio.dosgi.discovery;

import java.util.Collection;

import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

class EndpointListenerInterest
{
    private final ServiceReference _sref;
    /**
     * Volatile because it is replaced on the tracker thread and read by executor tasks.
     */
    private volatile Collection<Filter> _filters;

    EndpointListenerInterest(final ServiceReference sref,
                             final Collection<Filter> filters)
    {
        _sref = sref;
        _filters = filters;
    }

    public ServiceReference getServiceReference()
    {
        return _sref;
    }

    public Collection<Filter> getFilters()
    {
        return _filters;
    }

    public void setFilters(final Collection<Filter> filters)
    {
        _filters = filters;
    }

}
