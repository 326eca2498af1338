/*
 * Connects a remote-services layer to an SLP network: a service agent publishes local endpoints,
 * and a user agent's notifications become announcements and cancellations passed to an endpoint
 * listener tracker. doStart builds the executor, listeners and both SLP agents from the stored
 * configuration, then marks the service running and queues a lookup of services already on the
 * network. Announce, cancel and lookup tasks all go through one single-threaded executor, so they
 * run in the order they were submitted. Keys of services published here are kept in a shared set,
 * so the agent's notifications about its own registrations are not handed on as remote services.
 */
package com.syvevio.dosgi.discovery.slp;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.syvevio.dosgi.cm.ManagedServiceHandler;
import com.syvevio.dosgi.cm.ManagedServiceHandlerCustomizer;
import com.syvevio.dosgi.discovery.AnnouncementHandler;
import com.syvevio.dosgi.discovery.EndpointDescriptionTransformer;
import com.syvevio.dosgi.discovery.EndpointListenerFactory;
import com.syvevio.dosgi.discovery.EndpointListenerTracker;
import com.syvevio.dosgi.rsa.RemoteServiceAdminEventListener;
import com.syvevio.dosgi.util.MapUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.livetribe.slp.SLP;
import org.livetribe.slp.Scopes;
import org.livetribe.slp.ServiceInfo;
import org.livetribe.slp.ServiceType;
import org.livetribe.slp.da.DirectoryAgentEvent;
import org.livetribe.slp.da.DirectoryAgentListener;
import org.livetribe.slp.sa.ServiceAgent;
import org.livetribe.slp.sa.ServiceNotificationEvent;
import org.livetribe.slp.sa.ServiceNotificationListener;
import org.livetribe.slp.settings.Defaults;
import org.livetribe.slp.settings.Keys;
import org.livetribe.slp.settings.MapSettings;
import org.livetribe.slp.settings.Settings;
import org.livetribe.slp.ua.UserAgent;
import org.osgi.framework.BundleContext;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.ImportReference;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminEvent;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service implements the {@link AnnouncementHandler} interface. It is
 * responsible for both publishing the presence of services to the SLP network,
 * and listening out for new services that can be used by the local
 * RemoteServiceAdmin.
 * 
 * Directory agents that appear or disappear are only logged; they are not yet
 * used for registration or lookup.
 */
public class SLPDiscovery extends AbstractService implements AnnouncementHandler,
  ServiceNotificationListener, DirectoryAgentListener {

  private static final Logger LOG = LoggerFactory.getLogger(SLPDiscovery.class);

  /** The osgi bundle context */
  private final BundleContext _bundleContext;

  /** The set of services registered by this implementation */
  private final Set<ServiceInfo.Key> _localServices;

  /**
   * Starts as the defaults and is replaced whole by either updatedConfiguration method; doStart is
   * the only reader, so a change made while running is stored but not applied.
   */
  private Map<String, Object> _configuration;
  /**
   * Created in doStart, so announceEndpoint, cancelEndpoint and discoverExistingServices need
   * doStart to have run first.
   */
  private ExecutorService _executor;
  private EndpointListenerFactory _endpointListenerFactory;
  private EndpointListenerTracker _endpointListenerTracker;
  private RemoteServiceAdminEventListener _rsaListener;

  /** This is the SLP UA / SA part */
  private ServiceAgent _serviceAgent;
  private UserAgent _userAgent;
  /**
   * Converts in both directions: EndpointDescription to ServiceInfo for publishing, and
   * ServiceInfo to EndpointDescription for announcing discovered services.
   */
  private EndpointDescriptionTransformer<ServiceInfo> _transformer;

  private ManagedServiceHandler _managedService;

  public SLPDiscovery(BundleContext bc) {
    _bundleContext = bc;
    _configuration = SLPConstants.getConfigurationDefaults();
    _localServices = new HashSet<ServiceInfo.Key> ();
  }

  /**
   * The config map is not read; threads are named SLPDiscovery-0, SLPDiscovery-1 and so on. With
   * one thread, an announce task waiting in its sleep loop holds back every later task.
   */
  protected ExecutorService createExecutorService(Map<String,Object>configProperties) {
    ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
    ThreadFactory tf = tfb.setNameFormat("SLPDiscovery-%d").build();
    return Executors.newSingleThreadExecutor(tf);
  }

  /**
   * Adding this as a directory-agent listener is what routes directoryAgentBorn and
   * directoryAgentDied here.
   */
  protected ServiceAgent createServiceAgent(Settings settings) {
    ServiceAgent sa = SLP.newServiceAgent(settings);
    sa.addDirectoryAgentListener(this);
    return sa;
  }

  /**
   * Adding this as a notification listener is what routes serviceRegistered and
   * serviceDeregistered here; both agents share the same Settings instance.
   */
  protected UserAgent createUserAgent(Settings settings) {
    UserAgent ua = SLP.newUserAgent(settings);
    ua.addServiceNotificationListener(this);
    return ua;
  }

  /**
   * Builds a fresh MapSettings; multicast address and interfaces fall back to the library defaults
   * when not configured, and the port falls back to SLPConstants.PORT_VALUE.
   */
  protected Settings createSettings(Map<String,Object>configProperties) {
    Settings settings = new MapSettings();

    Integer port = getPort(configProperties);
    if (port != null) {
      settings.put(Keys.PORT_KEY, port);
    }

    String multicastAddress = getMulticastAddress(configProperties);
    if (multicastAddress != null) {
      settings.put(Keys.MULTICAST_ADDRESS_KEY, multicastAddress);
    }

    // The library's default interfaces stay unset: set explicitly, they keep two SLP user agents on
    // one host from receiving notifications.
    String[] interfaces = getInterfaceAddresses(configProperties);
    // The addresses key is written only when the result differs from the library default, which
    // keeps the default list unset.
    if (!Arrays.equals(interfaces, Defaults.get(Keys.ADDRESSES_KEY))) {
      settings.put(Keys.ADDRESSES_KEY, interfaces);
    }

    // Allow datagrams up to the maximum UDP size.
    settings.put(Keys.MAX_TRANSMISSION_UNIT_KEY, 65535);

    return settings;
  }

  private Integer getPort(Map<String,Object>configProperties) {
    Integer port = MapUtils.get(configProperties, "port", Integer.class);
    // When no "port" entry is present, the default port is used.
    return port != null ? port : SLPConstants.PORT_VALUE;
  }

  private String[] getInterfaceAddresses(Map<String,Object>configProperties) {
    // The defaults remain when the key is missing or when the string holds only separators and
    // blanks, for example " , " splits into nothing.
    String[] interfaces = Defaults.get(Keys.ADDRESSES_KEY);

    String interfacesString = MapUtils.get(configProperties,
      "interface.addresses", String.class);
    if (interfacesString != null) {
      // Entries are split on commas and trimmed, so "a, b" gives "a" and "b"; "" gives none.
      Iterable<String> allElements = Splitter.on(',').trimResults().omitEmptyStrings().split(interfacesString);
      String[] elements = Iterables.toArray(allElements, String.class);
      if (elements.length > 0) {
        interfaces = elements;
      }
    }

    return interfaces;
  }

  private String getMulticastAddress(Map<String,Object>configProperties) {
    String mcAddress = MapUtils.get(configProperties,
      "multicast.address", String.class);
    // Both null and "" fall back to the library's default multicast address.
    return (Strings.emptyToNull(mcAddress) != null ? mcAddress : Defaults
      .get(Keys.MULTICAST_ADDRESS_KEY));
  }

  @Override
  protected void doStart() {
    LOG.debug("starting: {}", this);

    // The managed-service handler is started and waited on first, so any configuration it delivers
    // lands in _configuration before createSettings reads it.
    registerManagedService();

    _executor = createExecutorService(_configuration);

    _endpointListenerFactory = new EndpointListenerFactory(_bundleContext, this);
    _endpointListenerTracker = new EndpointListenerTracker(_bundleContext, _executor);
    _rsaListener = new RemoteServiceAdminEventListener(_bundleContext, new RemoteServiceAdminListenerImpl());

    // The SLP agents are built with the SLP library's class loader as context loader; the finally
    // block restores the caller's loader even if creation throws.
    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(SLP.class.getClassLoader());
      Settings settings = createSettings(_configuration);
      _serviceAgent = createServiceAgent(settings);
      _userAgent = createUserAgent(settings);
      _transformer = new ServiceInfoTransformer();
    } finally {
      Thread.currentThread().setContextClassLoader(tccl);
    }

    _serviceAgent.start();
    _userAgent.start();

    _endpointListenerTracker.open();
    _endpointListenerFactory.start();
    _rsaListener.start();

    // Must come before discoverExistingServices: handleAnnouncement drops everything while not
    // running, and queued announce tasks wait until isRunning is true.
    notifyStarted();
    LOG.debug("started: {}", this);

    // Queued on the executor, so it runs after any announce tasks submitted while doStart was
    // still running.
    discoverExistingServices();
  }

  @Override
  protected void doStop() {
    LOG.debug("stopping: {}", this);

    // Each part is null-checked because doStart may have failed partway; the finally block reports
    // the stop even if one of these calls throws.
    try {
      unregisterManagedService();

      if (_rsaListener != null) {
        _rsaListener.stop();
      }
      if (_endpointListenerFactory != null) {
        _endpointListenerFactory.stop();
      }
      if (_endpointListenerTracker != null) {
        _endpointListenerTracker.close();
      }
      // The executor is drained before the SLP agents stop, so queued tasks can still reach them;
      // after 5 seconds shutdownNow interrupts the worker, which ends an announce task stuck in
      // its wait loop.
      if (_executor != null) {
        _executor.shutdown();
        try {
          if (!_executor.awaitTermination(5, TimeUnit.SECONDS)) {
            _executor.shutdownNow();
          }
        } catch (InterruptedException iex) {
          // Ignore
        }
      }
      if (_userAgent != null) {
        _userAgent.stop();
      }
      if (_serviceAgent != null) {
        _serviceAgent.stop();
      }
    } finally {
      notifyStopped();
      LOG.debug("stopped: {}", this);
    }
  }

  protected void registerManagedService() {
    ManagedServiceHandlerCustomizer mshc = new ManagedServiceHandlerCustomizerImpl();
    _managedService = new ManagedServiceHandler(_bundleContext, mshc);
    _managedService.startAndWait();
  }

  protected void unregisterManagedService() {
    if (_managedService != null) {
      _managedService.stopAndWait();
    }
  }

  /**
   * A null map fails the precondition with NullPointerException; otherwise the map replaces the
   * configuration without merging and takes effect only the next time doStart runs.
   */
  public void updatedConfiguration(Map<String,Object>updated) {
    synchronized (this) {
      Preconditions.checkNotNull(updated, "Map<String,Object> updated");
      LOG.debug("updatedConfiguration: {}", updated);

      _configuration = updated;
      if (isRunning()) {
        LOG.debug("Configuration was updated, but updates at runtime are not yet supported.");
      }
    }
  }

  /**
   * Runs on the executor: asks the user agent for every service of the DOSGi type, with no
   * language, scope or filter, and announces each one whose key is not in _localServices. A
   * failure on one service is logged and the loop goes on to the next.
   */
  protected void discoverExistingServices() {
    Runnable findRemoteServicesAction = new Runnable() {
      public void run() {
        ServiceType type = ServiceInfoTransformer.DOSGI_SERVICE_TYPE;
        String language = null;
        Scopes scopes = null;
        String filter = null;
        List<ServiceInfo>existingServices = _userAgent.findServices(type, language, scopes, filter);
        if (existingServices.isEmpty()) {
          LOG.debug("No existing services discovered.");
        } else {
          for (ServiceInfo service: existingServices) {
            if (!isLocalService(service)) {
              LOG.debug("Found existing service: {} {}", service.getServiceURL(),
                service.getAttributes());
              try {
                handleAnnouncement(_transformer.transform(service));
              } catch (Exception any) {
                LOG.error("Exception in handleAnnouncement: ", any);
              }
            }
          }
        }
      }
    };

    try {
      _executor.execute(findRemoteServicesAction);
    } catch (RejectedExecutionException rex) {
      LOG.error("Could not discover existing services: ", rex);
    }
  }

  public void announceEndpoint(final EndpointDescription endpoint) {
    LOG.debug("announceEndpoint: {}", endpoint);

    Runnable announceEndpointAction = new Runnable() {
      public void run() {
        // Polls once a second until the service is running; if it never gets there, the task loops
        // until shutdownNow interrupts it.
        while (!isRunning()) {
          try {
            TimeUnit.SECONDS.sleep(1L);
          } catch (InterruptedException iex) {
            return;
          }
        }
        try {
          ServiceInfo service = _transformer.transform(endpoint);
          // The key is recorded before register so that, when the agent's own notification for
          // this registration arrives, serviceRegistered sees it as local and skips it.
          trackService(service);
          _serviceAgent.register(service);
        } catch (Exception any) {
          LOG.error("Exception during service registration:", any);
        }
      }
    };

    try {
      _executor.execute(announceEndpointAction);
    } catch (RejectedExecutionException rex) {
      LOG.error("Could not announce endpoint: ", rex);
    }
  }

  public void cancelEndpoint(final EndpointDescription endpoint) {
    LOG.debug("cancelEndpoint: {}", endpoint);

    Runnable cancelEndpointAction = new Runnable() {
      public void run() {
        try {
          ServiceInfo service = _transformer.transform(endpoint);
          // The key is not removed here; serviceDeregistered removes it when the notification for
          // this deregistration arrives.
          _serviceAgent.deregister(service.getServiceURL(), service.getLanguage());
        } catch (Exception any) {
          LOG.error("Exception during service deregistration:", any);
        }
      }
    };

    try {
      _executor.execute(cancelEndpointAction);
    } catch (RejectedExecutionException rex) {
      LOG.error("Could not cancel endpoint: ", rex);
    }
  }

  /**
   * Reached from SLP notification threads and from the executor; anything arriving while not
   * running is dropped rather than queued.
   */
  public void handleAnnouncement(EndpointDescription endpoint) {
    if (!isRunning()) {
      return;
    }
    LOG.debug("handleAnnouncement: {}", endpoint);
    _endpointListenerTracker.handleAnnouncement(endpoint);
  }

  public void handleCancel(String endpointId) {
    if (!isRunning()) {
      return;
    }
    LOG.debug("handleCancel: {}", endpointId);
    _endpointListenerTracker.handleCancel(endpointId);
  }

  /**
   * Directory agents are only logged; nothing is registered with them or looked up through them.
   */
  public void directoryAgentBorn(DirectoryAgentEvent event) {
    LOG.debug("directoryAgentBorn: {}", event.getDirectoryAgent().getURL());
  }

  public void directoryAgentDied(DirectoryAgentEvent event) {
    LOG.debug("directoryAgentDied: {}", event.getDirectoryAgent().getURL());
  }

  /**
   * Ignores services of another type and services published here; anything else is converted and
   * announced, and a conversion failure is logged.
   */
  public void serviceRegistered(ServiceNotificationEvent event) {
    ServiceInfo service = event.getService();
    if (!canHandleService(service)) {
      return;
    }
    if (isLocalService(service)) {
      return;
    }
    LOG.debug("serviceRegistered: {}", service.getServiceURL());
    try {
      handleAnnouncement(_transformer.transform(service));
    } catch (Exception any) {
      LOG.error("Exception in handleAnnouncement:", any);
    }
  }

  public void serviceDeregistered(ServiceNotificationEvent event) {
    ServiceInfo service = event.getService();
    if (!canHandleService(service)) {
      return;
    }
    // untrackService returns true only for a key published here, so this node's own deregistration
    // is consumed here and does not produce a cancellation.
    if (untrackService(service)) {
      return;
    }
    LOG.debug("serviceDeregistered: {}", service.getServiceURL());
    try {
      handleCancel(getEndpointId(service));
    } catch (Exception any) {
      LOG.error("Exception in handleCancel:", any);
    }
  }

  /**
   * A URL without the DOSGi prefix is returned unchanged and undecoded. Otherwise the whole URL is
   * URL-decoded as UTF-8 and the first prefix.length() characters are cut, so prefix + "a%2Fb"
   * yields "a/b" and a '+' becomes a space.
   */
  protected String getEndpointId(ServiceInfo service) {
    try {
      String encoded = service.getServiceURL().getURL();
      String prefix = ServiceInfoTransformer.DOSGI_SERVICE_PREFIX;
      if (!encoded.startsWith(prefix)) {
        return encoded;
      }
      return URLDecoder.decode(encoded, Charsets.UTF_8.name()).substring(prefix.length());
    } catch (UnsupportedEncodingException enc) {
      throw new IllegalStateException(enc);
    }
  }

  /**
   * Compares against the resolved service type, not the raw string.
   */
  protected boolean canHandleService(ServiceInfo service) {
    return ServiceInfoTransformer.DOSGI_SERVICE_TYPE.matches(service.resolveServiceType());
  }

  /**
   * Called when a new local service is published
   * 
   * @param service
   *          The published service
   * @return true if the service was published, false if it is already published
   */
  protected boolean trackService(ServiceInfo service) {
    // Synchronized because the set is touched both from the executor thread and from SLP
    // notification threads; membership follows ServiceInfo.Key equality.
    synchronized (_localServices) {
      return _localServices.add(service.getKey());
    }
  }

  /**
   * Called when a new local service is un-published
   * 
   * @param service
   *          The unpublished service
   * @return true if the service was removed from the published set, false if it
   *         wasn't published in the first place.
   */
  protected boolean untrackService(ServiceInfo service) {
    synchronized (_localServices) {
      return _localServices.remove(service.getKey());
    }
  }

  /**
   * Predicate to determine if the given service was published locally
   * 
   * @param service
   *          The service to query
   * @return true if we published this service
   */
  protected boolean isLocalService(ServiceInfo service) {
    synchronized (_localServices) {
      return _localServices.contains(service.getKey());
    }
  }

  @Override
  public String toString() {
    // The identity hash tells instances apart in logs; the state shows the Guava service lifecycle
    // phase.
    Objects.ToStringHelper ts = Objects.toStringHelper(this);
    ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
    ts.add("state", state());
    return ts.toString();
  }


  /**
   * Passes the SLP defaults and configuration updates from the managed-service handler into the
   * outer instance. It locks the outer object, as the outer updatedConfiguration does, so the two
   * write paths cannot interleave; unlike the outer method it does not reject a null map.
   */
  @SuppressWarnings("synthetic-access")
  private class ManagedServiceHandlerCustomizerImpl implements ManagedServiceHandlerCustomizer {

    ManagedServiceHandlerCustomizerImpl() {}

    public Map<String,Object>getConfigurationDefaults() {
      return SLPConstants.getConfigurationDefaults();
    }

    public void updatedConfiguration(Map<String,Object>updated) {
      synchronized (SLPDiscovery.this) {
        LOG.debug("updatedConfiguration: {}", updated);

        _configuration = updated;
        if (isRunning()) {
          LOG.debug("Configuration was updated, but updates at runtime are not yet supported.");
        }
      }
    }

    @Override
    public String toString() {
      Objects.ToStringHelper ts = Objects.toStringHelper(this);
      ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
      // Includes the owner's identity and state so log lines can be tied to the discovery
      // instance.
      ts.add("owner", SLPDiscovery.this);
      return ts.toString();
    }

  }


  /**
   * Only logs import registrations and removals reported by a RemoteServiceAdmin; every other
   * event type falls through to the empty default case.
   */
  private class RemoteServiceAdminListenerImpl implements RemoteServiceAdminListener {

    public void remoteAdminEvent(RemoteServiceAdminEvent event) {
      switch (event.getType()) {
      case RemoteServiceAdminEvent.IMPORT_REGISTRATION:
        LOG.debug("RSA {} imported: {}", event.getSource().getSymbolicName(),
          event.getImportReference().getImportedEndpoint());
        break;
      case RemoteServiceAdminEvent.IMPORT_UNREGISTRATION:
        ImportReference removedImportReference = event.getImportReference();
        EndpointDescription importedEndpoint = removedImportReference.getImportedEndpoint();
        LOG.debug("RSA {} removed import: {}", event.getSource().getSymbolicName(), importedEndpoint);
        break;
      default:
        break;
      }
    }

    @Override
    public String toString() {
      Objects.ToStringHelper ts = Objects.toStringHelper(this);
      ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
      ts.add("owner", SLPDiscovery.this);
      return ts.toString();
    }

  }

}
