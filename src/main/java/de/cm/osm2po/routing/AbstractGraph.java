package de.cm.osm2po.routing;

import java.util.Arrays;

/**
 * Directed edges, given as parallel arrays of source vertex id, target vertex id and cost, and
 * indexed by source vertex for the router. Vertex ids are non-negative ints.
 */
public abstract class AbstractGraph {

    protected AbstractGraph(int[] sourceIds, int[] targetIds, double[] costs) {
        this.sourceIds = sourceIds;
        this.targetIds = targetIds;
        this.costs = costs;

        int nVertices = 0;
        for (int i = 0; i < sourceIds.length; i++) {
            nVertices = Math.max(nVertices, 1 + Math.max(sourceIds[i], targetIds[i]));
        }
        // The edges of vertex v are edgesBySource[firstEdges[v]] .. edgesBySource[firstEdges[v+1]-1].
        firstEdges = new int[nVertices + 1];
        for (int sourceId : sourceIds) {
            firstEdges[sourceId + 1]++;
        }
        for (int v = 0; v < nVertices; v++) {
            firstEdges[v + 1] += firstEdges[v];
        }
        edgesBySource = new int[sourceIds.length];
        int[] next = Arrays.copyOf(firstEdges, nVertices);
        for (int i = 0; i < sourceIds.length; i++) {
            edgesBySource[next[sourceIds[i]]++] = i;
        }
    }

    int getVertexCount() {
        return firstEdges.length - 1;
    }

    final int[] sourceIds;
    final int[] targetIds;
    final double[] costs;
    final int[] firstEdges;
    final int[] edgesBySource;
}
