package com.syvevio.dosgi.discovery.slp;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.syvevio.dosgi.discovery.EndpointDescriptionTransformer;
import com.syvevio.dosgi.discovery.EndpointDescriptionXMLTransformer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;

import org.livetribe.slp.Attributes;
import org.livetribe.slp.Scopes;
import org.livetribe.slp.ServiceInfo;
import org.livetribe.slp.ServiceType;
import org.livetribe.slp.ServiceURL;
import org.livetribe.slp.settings.Defaults;
import org.livetribe.slp.settings.Keys;
import org.osgi.service.remoteserviceadmin.EndpointDescription;

/**
 * Carries an endpoint description as an SLP service: the service URL is the prefix followed by the
 * URL-encoded endpoint id, and the endpoint's XML travels in the service's attributes.
 */
public class ServiceInfoTransformer implements EndpointDescriptionTransformer<ServiceInfo> {

  /** The full type of the services this transformer makes; SLP finds services by full type. */
  public static final ServiceType DOSGI_SERVICE_TYPE = new ServiceType("service:dosgi:endpoint");
  /** Holds no escaped characters, so its length is the same before and after URL decoding. */
  public static final String DOSGI_SERVICE_PREFIX = DOSGI_SERVICE_TYPE.asString() + "://";
  public static final String ENDPOINT_XML_ATTRIBUTE = "endpoint.xml";

  private final EndpointDescriptionXMLTransformer _xmlTransformer = new EndpointDescriptionXMLTransformer();

  public EndpointDescription transform(ServiceInfo service) {
    Attributes.Value xml = service.getAttributes().valueFor(ENDPOINT_XML_ATTRIBUTE);
    Preconditions.checkArgument(xml != null && xml.isStringType(), "No endpoint in %s", service.getServiceURL());
    return _xmlTransformer.transform(xml.getValue().toString().getBytes(Charsets.UTF_8));
  }

  public ServiceInfo transform(EndpointDescription ed) {
    try {
      ServiceURL url = new ServiceURL(DOSGI_SERVICE_PREFIX + URLEncoder.encode(ed.getId(), Charsets.UTF_8.name()));
      String xml = new String(_xmlTransformer.transform(ed), Charsets.UTF_8);
      Attributes attributes = Attributes.from(Collections.singletonMap(ENDPOINT_XML_ATTRIBUTE, Attributes.escapeValue(xml)));
      return new ServiceInfo(url, Defaults.get(Keys.LANGUAGE_KEY), Scopes.DEFAULT, attributes);
    } catch (UnsupportedEncodingException enc) {
      throw new IllegalStateException(enc);
    }
  }
}
