/*
 * A test helper with two roles. An instance is an EndpointListener that registers itself under a
 * given scope and queues each added or removed call as {kind, endpoint, matched filter} for a test
 * to poll. The static methods set up what the tests need: an embedded Felix with its own storage,
 * a ConfigurationAdmin that delivers properties, a lookup of discovery's own listener by scope, a
 * standard endpoint and a bundle jar built in memory.
 */
package com.syvevio.dosgi.discovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.remoteserviceadmin.EndpointDescription;
import org.osgi.service.remoteserviceadmin.EndpointListener;
import org.osgi.service.remoteserviceadmin.RemoteConstants;

/**
 * Plays the topology manager in an embedded Felix: a scoped EndpointListener that records what
 * discovery tells it.
 */
public class TopologyManager implements EndpointListener {

	/**
	 * A LinkedBlockingQueue lets callbacks arrive on any thread while the test waits in poll.
	 */
	public final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	public void endpointAdded(EndpointDescription endpoint, String matchedFilter) {
		events.add(new Object[] { "added", endpoint, matchedFilter });
	}

	public void endpointRemoved(EndpointDescription endpoint, String matchedFilter) {
		events.add(new Object[] { "removed", endpoint, matchedFilter });
	}

	/** The next event, or null when none comes within the given seconds. */
	public Object[] next(int seconds) throws InterruptedException {
		return events.poll(seconds, TimeUnit.SECONDS);
	}

	public ServiceRegistration register(BundleContext bc, String... scope) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The varargs array is stored as a String[] scope property, so a single argument still
		// becomes a one-element array.
		props.put(EndpointListener.ENDPOINT_LISTENER_SCOPE, scope);
		// Registered through the given context, so the registration belongs to that context's
		// bundle.
		return bc.registerService(EndpointListener.class.getName(), this, props);
	}

	public static Framework startFramework(String name) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// Each name gets its own storage directory, and onFirstInit empties it when the framework
		// is first initialised, so no bundles are left over from an earlier run.
		config.put("org.osgi.framework.storage", new File("target/felix-" + name).getAbsolutePath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		return framework;
	}

	public static void stop(Framework framework) throws Exception {
		framework.stop();
		// Waits at most ten seconds for the shutdown; on timeout waitForStop returns without
		// throwing.
		framework.waitForStop(10000);
	}

	/**
	 * Plays ConfigAdmin: hands the properties to the ManagedService of that pid, on a thread of its
	 * own, when it is registered.
	 */
	public static void playConfigAdmin(final BundleContext bc, String pid, final Dictionary<String, Object> props)
			throws Exception {
		// The ConfigurationAdmin is a dynamic proxy that answers every call with null and is
		// registered without properties; it exists only so that a ConfigurationAdmin reference can
		// be found.
		bc.registerService(ConfigurationAdmin.class.getName(), Proxy.newProxyInstance(TopologyManager.class.getClassLoader(),
				new Class<?>[] { ConfigurationAdmin.class }, (proxy, method, args) -> null), null);
		// The filter admits only ManagedService services with this pid, and only registrations
		// made after this point; one registered earlier receives nothing.
		bc.addServiceListener(new ServiceListener() {
			public void serviceChanged(final ServiceEvent event) {
				if (event.getType() != ServiceEvent.REGISTERED) {
					return;
				}
				// A new thread per registration, so updated runs outside the thread that called
				// registerService.
				new Thread() {
					public void run() {
						try {
							((ManagedService) bc.getService(event.getServiceReference())).updated(props);
						} catch (Exception ex) {
							// Rethrown on the delivery thread, where it ends that thread and never
							// reaches the test.
							throw new IllegalStateException(ex);
						}
					}
				}.start();
			}
		}, "(&(objectClass=" + ManagedService.class.getName() + ")(service.pid=" + pid + "))");
	}

	/** The EndpointListener that discovery registers for this framework's own endpoints. */
	public static EndpointListener discoveryListener(BundleContext bc) throws Exception {
		String uuid = bc.getProperty("org.osgi.framework.uuid");
		// The * wildcards turn the filter into a substring match on the scope; for a multi-valued
		// scope it passes when any one value contains this framework's UUID.
		ServiceReference[] refs = bc.getServiceReferences(EndpointListener.class.getName(),
				"(" + EndpointListener.ENDPOINT_LISTENER_SCOPE + "=*" + uuid + "*)");
		// getServiceReferences returns null when nothing matches; when several match, the first
		// reference is used.
		return refs == null ? null : (EndpointListener) bc.getService(refs[0]);
	}

	public static EndpointDescription endpoint(String id, String frameworkUUID) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(RemoteConstants.ENDPOINT_ID, id);
		props.put(RemoteConstants.ENDPOINT_FRAMEWORK_UUID, frameworkUUID);
		// Set because EndpointDescription rejects properties lacking endpoint.id, objectClass or
		// service.imported.configs.
		props.put(RemoteConstants.SERVICE_IMPORTED_CONFIGS, "org.example.config");
		props.put("objectClass", new String[] { "org.example.Greeter" });
		// port and tags add an Integer and a List, so round trips can show that non-string values
		// keep their type.
		props.put("port", 8080);
		props.put("tags", Arrays.asList("a", "b"));
		return new EndpointDescription(props);
	}

	/** A jar with the given manifest headers (name, value, ...) and entries (path, content, ...). */
	public static InputStream bundle(String[] headers, String... entries) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		// Headers come in name and value pairs, so an odd count runs past the array end; the
		// Bundle-ManifestVersion set above marks the jar as an OSGi bundle.
		for (int i = 0; i < headers.length; i += 2) {
			manifest.getMainAttributes().putValue(headers[i], headers[i + 1]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The manifest handed to JarOutputStream is written as the first entry,
		// META-INF/MANIFEST.MF, where the framework reads the headers.
		JarOutputStream jar = new JarOutputStream(bytes, manifest);
		for (int i = 0; i < entries.length; i += 2) {
			jar.putNextEntry(new ZipEntry(entries[i]));
			// Each putNextEntry, and the final close, closes the previous entry, so no explicit
			// closeEntry is needed.
			jar.write(entries[i + 1].getBytes("UTF-8"));
		}
		// Closing completes the archive, so the bytes are whole before they are wrapped in the
		// returned stream.
		jar.close();
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
