package de.cm.osm2po.routing;

/**
 * Routes between the vertices of a Graph.
 */
public class VertexRouter extends AbstractRouter<Graph> implements TargetCostsAware {
}
