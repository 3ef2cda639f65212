package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * Cost parameters of a search, built on the given ones as defaults. The graph has one cost per
 * edge, so the router reads none yet.
 */
public class RouterParameters extends Properties {

    public RouterParameters(Properties defaults) {
        super(defaults);
    }
}
