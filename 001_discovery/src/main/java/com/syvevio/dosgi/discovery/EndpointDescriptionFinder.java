/*
 * Finds a bundle's endpoint descriptions by reading its remote-service XML entries. It uses one
 * SAX parser, made at construction and shared by every call.
 */
package com.syvevio.dosgi.discovery;

import java.util.List;

import javax.xml.parsers.SAXParser;

import org.osgi.framework.Bundle;
import org.osgi.service.remoteserviceadmin.EndpointDescription;

public class EndpointDescriptionFinder {

	public static final String  REMOTE_SERVICE_ADMIN_NS       = "http://www.osgi.org/xmlns/rsa/v1.0.0";       //$NON-NLS-1$
	public static final String  REMOTE_SERVICE_DIRECTORY      = "OSGI-INF/remote-service/";                   //$NON-NLS-1$
	public static final String  REMOTE_SERVICE_HEADER_NAME    = "Remote-Service";                             //$NON-NLS-1$
	
	private final SAXParser _parser;
	
	public EndpointDescriptionFinder() {
		_parser = EndpointDescriptionXMLUtils.createXMLParser();
	}
	
	public List<EndpointDescription> getEndpointDescriptions(Bundle bundle) {
		// A SAXParser is not thread-safe, so calls on the same finder are serialized on it.
		synchronized(_parser) {
			return EndpointDescriptionXMLUtils.getEndpointDescriptions(_parser, bundle);
		}
	}
}
