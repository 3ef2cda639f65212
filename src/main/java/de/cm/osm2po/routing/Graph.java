package de.cm.osm2po.routing;

/**
 * A road graph of directed edges. A two-way road is two edges.
 */
public class Graph extends AbstractGraph {

    public Graph(int[] sourceIds, int[] targetIds, double[] costs) {
        super(sourceIds, targetIds, costs);
    }
}
