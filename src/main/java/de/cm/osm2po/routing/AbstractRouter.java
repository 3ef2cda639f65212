package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Dijkstra's search from one source over a graph's edges. The results of the last traverse stay
 * readable until the next one.
 */
public abstract class AbstractRouter<G extends AbstractGraph> {

    protected G graph;
    protected Log log;

    private double[] targetCosts;
    private int[] predecessors;
    private boolean[] visited;

    /**
     * Makes a router of that class by its no-argument constructor and hands it graph and log.
     */
    public static <G extends AbstractGraph, R extends AbstractRouter<G>> R newRouter(
            Class<R> routerClass, G graph, Log log) throws ReflectiveOperationException {
        R router = routerClass.getDeclaredConstructor().newInstance();
        router.graph = graph;
        router.log = log;
        return router;
    }

    public void traverse(int sourceId, RouterConstraints constraints, RouterParameters parameters) {
        int n = graph.getVertexCount();
        targetCosts = new double[n];
        Arrays.fill(targetCosts, Double.POSITIVE_INFINITY);
        predecessors = new int[n];
        visited = new boolean[n];

        boolean[] isTarget = new boolean[n];
        int nTargetsLeft = 0;
        for (int targetId : constraints.targetIds) {
            if (!isTarget[targetId]) {
                isTarget[targetId] = true;
                nTargetsLeft++;
            }
        }

        // Entries are {cost, vertexId}; a vertex queued more than once is settled by its cheapest.
        PriorityQueue<double[]> queue = new PriorityQueue<>(Comparator.comparingDouble(e -> e[0]));
        targetCosts[sourceId] = 0d;
        predecessors[sourceId] = -1;
        queue.add(new double[] {0d, sourceId});

        while (nTargetsLeft > 0 && !queue.isEmpty()) {
            int v = (int) queue.poll()[1];
            if (visited[v]) {
                continue;
            }
            visited[v] = true;
            if (isTarget[v]) {
                nTargetsLeft--;
            }
            for (int e = graph.firstEdges[v]; e < graph.firstEdges[v + 1]; e++) {
                int edge = graph.edgesBySource[e];
                int w = graph.targetIds[edge];
                double cost = targetCosts[v] + graph.costs[edge];
                if (cost <= constraints.maxCost && cost < targetCosts[w]) {
                    targetCosts[w] = cost;
                    predecessors[w] = v;
                    queue.add(new double[] {cost, w});
                }
            }
        }
    }

    /**
     * @return True when the last traverse settled the vertex.
     */
    public boolean isVisited(int vertexId) {
        return visited[vertexId];
    }

    /**
     * @return The vertex ids from the last traverse's source to the vertex, both included.
     */
    public int[] makePath(int vertexId) {
        int length = 0;
        for (int v = vertexId; v >= 0; v = predecessors[v]) {
            length++;
        }
        int[] path = new int[length];
        for (int v = vertexId; v >= 0; v = predecessors[v]) {
            path[--length] = v;
        }
        return path;
    }

    public double getTargetCost(int vertexId) {
        return targetCosts[vertexId];
    }
}
