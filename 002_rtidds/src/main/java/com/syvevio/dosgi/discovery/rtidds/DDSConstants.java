/*
 * Holds the PID, property keys and default values of the DDS discovery configuration, and builds a
 * map of those defaults.
 */
package com.syvevio.dosgi.discovery.rtidds;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Constants;

public class DDSConstants {

  public static final String CONFIG_PID = "com.syvevio.dosgi.discovery.rtidds";

  public static final String DOMAIN_ID = "domain";
  public static final int DOMAIN_ID_VALUE = 0;
  public static final String INITIAL_PEERS = "initial.peers";
  public static final String INITIAL_PEERS_VALUE = "";
  public static final String ANNOUNCEMENT_TOPIC = "announcements.topic";
  public static final String ANNOUNCEMENT_TOPIC_VALUE = "com.syvevio.dosgi.dds.announcements";

  /**
   * Builds a new HashMap on each call, so callers may change it freely; the domain default goes in
   * as a boxed Integer, the type the customizer reads back.
   */
  public static Map<String, Object> getConfigurationDefaults() {
    Map<String, Object> props = new HashMap<String, Object>();
    props.put(Constants.SERVICE_PID, CONFIG_PID);
    props.put(DOMAIN_ID, DOMAIN_ID_VALUE);
    props.put(INITIAL_PEERS, INITIAL_PEERS_VALUE);
    props.put(ANNOUNCEMENT_TOPIC, ANNOUNCEMENT_TOPIC_VALUE);
    return props;
  }

}
