package com.syvevio.dosgi.discovery.rtidds;

import com.google.common.base.Preconditions;
import com.syvevio.dosgi.discovery.EndpointDescriptionXMLTransformer;
import com.rti.dds.type.builtin.KeyedBytes;

import java.util.Arrays;

import org.osgi.service.remoteserviceadmin.EndpointDescription;

/**
 * Carries an endpoint description as XML bytes in a KeyedBytes sample keyed by the endpoint id.
 */
public class KeyedBytesTransformer {

  private final EndpointDescriptionXMLTransformer _xmlTransformer;

  public KeyedBytesTransformer() {
    _xmlTransformer = new EndpointDescriptionXMLTransformer();
  }

  public KeyedBytes transform(EndpointDescription ed) {
    Preconditions.checkNotNull(ed, "EndpointDescription must not be null");
    // 1. Transform EndpointDescription into XML bytes.
    byte[] xmlbytes = _xmlTransformer.transform(ed);
    // 2. Construct DDS KeyedBytes using XML bytes.
    KeyedBytes bytes = new KeyedBytes();
    // The endpoint id is the DDS key, so later announcements of the same endpoint replace the
    // earlier one.
    bytes.key = ed.getId();
    // The length matches the byte array, which the reverse transform requires to be above zero.
    bytes.length = xmlbytes.length;
    bytes.value = xmlbytes;
    // 3. Return dds bytes.
    return bytes;
  }

  /**
   * Rejects empty samples with IllegalArgumentException; a null sample or value throws
   * NullPointerException.
   */
  public EndpointDescription transform(KeyedBytes data) {
    Preconditions.checkNotNull(data, "KeyedBytes must not be null");
    Preconditions.checkNotNull(data.value, "KeyedBytes.data must not be null");
    Preconditions.checkArgument(data.length > 0, "KeyedBytes.length must be >0");
    // 1. Extract XML bytes from KeyedBytes: the length bytes from the offset on.
    // 2. Delegate to the EndpointDescriptionXMLTransformer to obtain the EndpointDescription.
    return _xmlTransformer.transform(Arrays.copyOfRange(data.value, data.offset, data.offset + data.length));
  }

}
