/*
 * Stand-in for the licence library, which is not to be had here: it refuses every feature, always.
 */
package com.syvevio.util.license;

public class License {

    public static void requireFeature(String feature, String version) {
        throw new IllegalStateException("No licence for feature '" + feature + "' version " + version);
    }
}
