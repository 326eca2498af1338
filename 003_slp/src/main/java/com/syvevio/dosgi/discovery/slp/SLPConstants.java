package com.syvevio.dosgi.discovery.slp;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Constants;

/**
 * Keys and default values for this bundle's configuration; the defaults map is what applies until
 * an updated configuration arrives.
 */
public class SLPConstants {

  public static final String CONFIG_PID = "com.syvevio.dosgi.discovery.slp";

  public static final String PORT = "port";
  public static final int PORT_VALUE = 1427;
  public static final String MULTICAST_ADDRESS = "multicast.address";
  /**
   * An empty address leaves the SLP library's default multicast address in place.
   */
  public static final String MULTICAST_ADDRESS_VALUE = "";
  public static final String INTERFACE_ADDRESSES = "interface.addresses";
  /**
   * Comma-separated; an empty list leaves the SLP library's default interfaces in place.
   */
  public static final String INTERFACE_ADDRESSES_VALUE = "";

  /**
   * Returns a fresh mutable map on each call, so callers may change it without affecting others.
   */
  public static Map<String, Object> getConfigurationDefaults() {
    Map<String, Object> props = new HashMap<String, Object>();
    props.put(Constants.SERVICE_PID, CONFIG_PID);
    props.put(PORT, PORT_VALUE);
    props.put(MULTICAST_ADDRESS, MULTICAST_ADDRESS_VALUE);
    props.put(INTERFACE_ADDRESSES, INTERFACE_ADDRESSES_VALUE);
    return props;
  }

}
