/*
 * Exposes fixed build metadata (name, version, licence and creation stamp) through static getters
 * over private constants, and the private constructor prevents instances.
 */
package de.cm.osm2po;

public class Version {

    public static String getVersion() {
        return __version__;
    }

    public static String getName() {
        return __name__;
    }

    public static String getLicence() {
        return __licence__;
    }

    public static String getCreated() {
        return __created__;
    }

    private Version() {}
    private static final String __name__ = "osm2po-core";
    private static final String __version__ = "5.5.7";
    private static final String __licence__ = "free";
    private static final String __created__ = "202304132005";
}
