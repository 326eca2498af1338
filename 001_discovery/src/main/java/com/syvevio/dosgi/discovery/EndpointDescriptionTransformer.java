/*
 * Converts endpoint descriptions to and from message type T through two transform overloads.
 */
package com.syvevio.dosgi.discovery;

import org.osgi.service.remoteserviceadmin.EndpointDescription;

public interface EndpointDescriptionTransformer<T> {
	EndpointDescription transform(T msg);
	
	T transform(EndpointDescription ed);
}
