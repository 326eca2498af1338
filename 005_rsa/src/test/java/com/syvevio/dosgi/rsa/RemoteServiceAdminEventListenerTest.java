/*
 * Checks that the wrapper registers itself as a Remote Service Admin listener while running and
 * passes events on to the wrapped listener. After it stops, it is unregistered and drops events
 * given to a reference still held.
 */
package com.syvevio.dosgi.rsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.remoteserviceadmin.ImportReference;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminEvent;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdminListener;

public class RemoteServiceAdminEventListenerTest {

	@Test
	public void passesEventsOnOnlyWhileRunning() throws Exception {
		// Felix keeps its bundle storage under target/felix.
		Framework framework = new FrameworkFactory().newFramework(Collections.singletonMap(
				"org.osgi.framework.storage", new File("target/felix").getAbsolutePath()));
		framework.start();
		BundleContext bc = framework.getBundleContext();
		final List<RemoteServiceAdminEvent> received = new ArrayList<RemoteServiceAdminEvent>();
		RemoteServiceAdminEventListener listener = new RemoteServiceAdminEventListener(bc, new RemoteServiceAdminListener() {
			public void remoteAdminEvent(RemoteServiceAdminEvent event) {
				received.add(event);
			}
		});
		// A null import reference is enough, since only the passing on of the event is checked.
		RemoteServiceAdminEvent event = new RemoteServiceAdminEvent(RemoteServiceAdminEvent.IMPORT_ERROR, framework, (ImportReference) null, null);

		listener.startAndWait();
		RemoteServiceAdminListener registered = (RemoteServiceAdminListener) bc.getService(
				bc.getServiceReference(RemoteServiceAdminListener.class.getName()));
		registered.remoteAdminEvent(event);
		assertEquals(Collections.singletonList(event), received);

		listener.stopAndWait();
		assertNull(bc.getServiceReference(RemoteServiceAdminListener.class.getName()));
		// The service object fetched while running is still called here, so the count staying at 1
		// shows the stopped wrapper drops the event itself.
		registered.remoteAdminEvent(event);
		assertEquals(1, received.size());
		framework.stop();
	}
}
