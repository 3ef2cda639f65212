package de.cm.osm2po.routing;

public interface TargetCostsAware {

    /**
     * @return The cost from the last search's source to the vertex.
     */
    double getTargetCost(int vertexId);
}
