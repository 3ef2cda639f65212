package de.cm.osm2po.routing;

/**
 * Routes between the vertices of an OverlayGraph.
 */
public class OverlayVertexRouter extends AbstractRouter<OverlayGraph> implements TargetCostsAware {
}
