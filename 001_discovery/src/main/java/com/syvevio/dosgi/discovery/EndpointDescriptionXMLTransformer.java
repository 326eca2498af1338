/*
 * Converts an endpoint description to XML bytes and back. Writing needs no parser, while reading
 * reuses one parser, locked for each call.
 */
package com.syvevio.dosgi.discovery;

import com.google.common.base.Preconditions;

import javax.xml.parsers.SAXParser;

import org.osgi.service.remoteserviceadmin.EndpointDescription;

public class EndpointDescriptionXMLTransformer {
	private final SAXParser _parser;
	
	public EndpointDescriptionXMLTransformer() {
		_parser = EndpointDescriptionXMLUtils.createXMLParser();
	}
	
	public byte[] transform(EndpointDescription ed) {
		Preconditions.checkNotNull(ed, "EndpointDescription must not be null");
		return EndpointDescriptionXMLUtils.toXML(ed);
	}
	
	public EndpointDescription transform(byte[] data) {
		Preconditions.checkNotNull(data, "byte[] must not be null");
		// An empty array is refused here, before it can reach the XML builder.
		Preconditions.checkArgument(data.length > 0, "byte[].length must be >0");
		
		synchronized(_parser) {
			return EndpointDescriptionXMLUtils.fromXML(_parser, data);
		}
	}
}
