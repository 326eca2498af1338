/*
 * Pairs sending endpoint announcements and cancellations with handling received ones; a received
 * cancel carries only the endpoint id.
 */
package com.syvevio.dosgi.discovery;

import org.osgi.service.remoteserviceadmin.EndpointDescription;

public interface AnnouncementHandler {
	
	void announceEndpoint(EndpointDescription ed);

	void handleAnnouncement(EndpointDescription ed);
	
	void cancelEndpoint(EndpointDescription ed);
	
	void handleCancel(String endpointId);
}
