/*
 * Runs discovery as a Guava service that wires OSGi pieces together and hands the
 * discovery-specific work to a customizer delegate. Starting brings up configuration handling, an
 * RSA event listener, a one-thread executor, a tracker of endpoint listeners and an
 * endpoint-listener factory given this object as its announcement handler; stopping tears them
 * down in that order. Endpoints to announce or cancel go to the delegate, and announcements
 * received through handleAnnouncement and handleCancel go to the tracker, all as tasks on that
 * same executor, so they run one at a time in submission order. Delegate tasks wait until the
 * service is running and the delegate has been told it started.
 */
package com.syvevio.dosgi.discovery;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractService;
import com.syvevio.dosgi.cm.ManagedServiceHandler;
import com.syvevio.dosgi.cm.ManagedServiceHandlerCustomizer;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.ImportReference;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminEvent;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteServiceDiscovery extends AbstractService implements AnnouncementHandler
{
    private final static Logger LOG = 
            LoggerFactory.getLogger(RemoteServiceDiscovery.class);

    // --------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------

    private final BundleContext _bundleContext;

    /**
     * Receives every lifecycle, configuration, RSA and endpoint callback; must be non-null, as the
     * constructor checks.
     */
    private final RemoteServiceDiscoveryCustomizer _delegate;

    /**
     * Set true only after the delegate's started callback returns and false after stopped;
     * volatile because executor tasks and RSA event threads read it.
     */
    private volatile boolean _delegateActive = false;

    private ExecutorService _executor;


    private EndpointListenerFactory _endpointListenerFactory;

    private EndpointListenerTracker _endpointListenerTracker;

    private ServiceRegistration _rsaListenerRegistration;

    private ManagedServiceHandler _managedService;

    // --------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------

    public RemoteServiceDiscovery(final BundleContext bc,
                                  final RemoteServiceDiscoveryCustomizer delegate)
    {
        _bundleContext = Preconditions.checkNotNull(bc, "BundleContext");
        _delegate = Preconditions.checkNotNull(delegate, "RemoteServiceDiscoveryCustomizer");
    }


    // --------------------------------------------------------------------
    // Implementation of AbstractService
    // --------------------------------------------------------------------

    @Override
    protected void doStart()
    {
        LOG.debug("starting: {}", this);

        // Configuration defaults and updates reach the delegate through the inner customizer
        // class.
        _managedService = new ManagedServiceHandler(_bundleContext,
                                                    new ManagedServiceHandlerCustomizerImpl());
        _managedService.startAndWait();

        // Registered with no properties; the events it receives are dropped until the service is
        // running and the delegate active.
        _rsaListenerRegistration =
            _bundleContext.registerService(RemoteServiceAdminListener.class.getName(),
                                           new RemoteServiceAdminListenerImpl(),
                                           null);

        // A null thread factory from the delegate fails the start with a NullPointerException.
        ThreadFactory tf = Preconditions.checkNotNull(_delegate.getThreadFactory(), "ThreadFactory");
        // Core size 0, at most one thread, unbounded queue: the first task starts a single worker,
        // later tasks queue behind it and run one at a time in order, and the worker exits after
        // 60 seconds idle. The tracker below shares this executor, so delegate calls and listener
        // notifications are serialized with each other.
        _executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), tf);

        // Both tracker and factory are built before notifyStarted, since handleAnnouncement and
        // handleCancel use the tracker as soon as isRunning turns true.
        _endpointListenerTracker = new EndpointListenerTracker(_bundleContext, _executor);
        _endpointListenerTracker.open();
        _endpointListenerFactory = new EndpointListenerFactory(_bundleContext, this);
        _endpointListenerFactory.start();
        // Moves the Guava state to running; the delegate is told afterwards, so queued delegate
        // tasks keep waiting in the barrier until the flag below is set.
        notifyStarted();
        LOG.debug("started: {}", this);

        _delegate.started(this);
        _delegateActive = true;
    }


    @Override
    protected void doStop()
    {
        LOG.debug("stopping: {}", this);
        try
        {
            // Each step is null-checked because doStop can follow a start that threw part way.
            if (_managedService != null)
            {
                _managedService.stopAndWait();
            }

            if (_rsaListenerRegistration != null)
            {
                _rsaListenerRegistration.unregister();
                _rsaListenerRegistration = null;
            }

            if (_endpointListenerFactory != null)
            {
                _endpointListenerFactory.stop();
            }

            if (_endpointListenerTracker != null)
            {
                _endpointListenerTracker.close(); // this one is ServiceTracker
            }

            if (_executor != null)
            {
                try
                {
                    _executor.shutdown();
                    // Gives queued tasks up to 5 seconds; shutdownNow then interrupts the running
                    // task and drops the rest, which also ends a task waiting in executorBarrier.
                    if (!_executor.awaitTermination(5, TimeUnit.SECONDS))
                    {
                        _executor.shutdownNow();
                    }
                }
                catch (InterruptedException iex)
                {
                    // Restores the interrupt flag for the stopping thread; the steps in finally
                    // still run.
                    Thread.currentThread().interrupt();
                }
            }
        }
        finally
        {
            // Runs even if a shutdown step throws, so the Guava state and the delegate's stopped
            // callback are still reached.
            notifyStopped();
            LOG.debug("stopped: {}", this);

            _delegate.stopped(this);
            _delegateActive = false;
        }
    }


    // --------------------------------------------------------------------
    // Implementation for RemoteServiceDiscovery
    // --------------------------------------------------------------------

    public void announceEndpoint(final EndpointDescription endpoint)
    {
        LOG.debug("announceEndpoint: {}", endpoint);
        Runnable announceEndpointAction = new Runnable() {
            @Override
            public void run()
            {
                // Holds this single worker until start has completed; false means the wait was
                // interrupted and the delegate is not called.
                if (executorBarrier())
                {
                    try
                    {
                        _delegate.announceEndpoint(endpoint);
                    }
                    catch(Exception any)
                    {
                        // Any delegate exception is logged so the worker goes on to the next
                        // queued task.
                        LOG.error("Exception during service registration:", any);
                    }
                }
            }
        };

        try
        {
            // Once the executor is shut down it rejects the task, and the endpoint is only logged,
            // not announced.
            _executor.execute(announceEndpointAction);
        }
        catch (RejectedExecutionException rex)
        {
            LOG.error("Could not announce endpoint: ", rex);
        }
    }


    public void cancelEndpoint(final EndpointDescription endpoint)
    {
        LOG.debug("cancelEndpoint: {}", endpoint);
        Runnable cancelEndpointAction = new Runnable() {
            @Override
            public void run()
            {
                if (executorBarrier()) 
                {
                    try
                    {
                        _delegate.cancelEndpoint(endpoint);
                    }
                    catch(Exception any)
                    {
                        LOG.error("Exception during service deregistration:", any);
                    }
                }
            }
        };

        try
        {
            _executor.execute(cancelEndpointAction);
        }
        catch (RejectedExecutionException rex)
        {
            LOG.error("Could not cancel endpoint: ", rex);
        }
    }


    /**
     * Polls once a second until the service is running and the delegate active, then returns true.
     * During stop both are false, so a waiting task loops until interrupted, e.g. by shutdownNow
     * after the 5-second wait, and then returns false with the interrupt flag restored. While it
     * waits it holds the executor's only thread, so every later task, tracker notifications
     * included, waits too.
     */
    private boolean executorBarrier()
    {
        while(
            ! isRunning()
            || !_delegateActive)
        {
            try
            {
                TimeUnit.SECONDS.sleep(1);
            }
            catch(InterruptedException iex)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return true;
    }


    public void handleAnnouncement(final EndpointDescription endpoint)
    {
        // Announcements arriving before notifyStarted or once stopping begins are dropped, since
        // Guava's isRunning is true only in the running state.
        if (!isRunning())
        {
            return;
        }

        LOG.debug("handleAnnouncement: {}", endpoint);
        _endpointListenerTracker.handleAnnouncement(endpoint);
    }


    public void handleCancel(final String endpointId)
    {
        if (!isRunning())
        {
            return;
        }

        LOG.debug("handleCancel: {}", endpointId);
        _endpointListenerTracker.handleCancel(endpointId);
    }


    @Override
    public String toString()
    {
        // The identity hash tells apart instances whose delegate prints the same.
        Objects.ToStringHelper ts = Objects.toStringHelper(this);
        ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
        ts.add("state", state());
        ts.add("delegate", _delegate);
        return ts.toString();
    }


    private class ManagedServiceHandlerCustomizerImpl implements ManagedServiceHandlerCustomizer
    {

        @Override
        public Map<String, Object> getConfigurationDefaults()
        {
            return _delegate.getConfigurationDefaults();
        }


        @Override
        public void updatedConfiguration(Map<String, Object> updated)
        {
            // Locks the inner customizer instance, so concurrent configuration updates reach the
            // delegate one at a time.
            synchronized (this)
            {
                LOG.debug("updatedConfiguration: {}", updated);
                _delegate.updatedConfiguration(updated);
            }
        }
    }

    private class RemoteServiceAdminListenerImpl implements RemoteServiceAdminListener
    {

        @Override
        public void remoteAdminEvent(RemoteServiceAdminEvent event)
        {
            // Drops events until the delegate's started callback has returned, and again once
            // stopping begins.
            if (
                 !isRunning()
                 || !_delegateActive
               )
            {
                return;
            }
            
            // Only import registration and unregistration are logged; the switch has no other
            // effect.
            switch (event.getType())
            {
                case RemoteServiceAdminEvent.IMPORT_REGISTRATION:
                    LOG.debug("RSA {} imported: {}",
                              event.getSource().getSymbolicName(),
                              event.getImportReference().getImportedEndpoint());
                    break;
                case RemoteServiceAdminEvent.IMPORT_UNREGISTRATION:
                    ImportReference removedImportReference = event.getImportReference();
                    EndpointDescription importedEndpoint = removedImportReference.getImportedEndpoint();
                    LOG.debug("RSA {} removed import: {}",
                              event.getSource().getSymbolicName(),
                              importedEndpoint);
                    break;
                default:
                    break;
            }

            // Every admitted event, of any type, is forwarded to the delegate on the caller's
            // thread, not the executor.
            _delegate.remoteAdminEvent(event);
        }
    }
}
