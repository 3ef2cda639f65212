/*
 * Builds cost matrices over a six-vertex graph with Tsp2po.createMatrix and checks the scaled
 * costs, the stored vertex paths, the sentinel and empty path for unreachable pairs, the rejection
 * of a repeated stop, and that an OverlayGraph shortcut changes only the overlay's matrix.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.AbstractGraph;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayGraph;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CreateMatrixTest {

    private static final long UNREACHABLE = 18014398509481984L;

    // Two-way roads 0-1 (1.25), 1-2 (2.0), 0-3 (2.5), 3-2 (1.5); one-way 2->4 (0.75), 4->0 (1.0)
    // and 5->0 (0.5), so no road reaches 5.
    private static final Graph GRAPH = new Graph(
            new int[] {0, 1, 1, 2, 0, 3, 3, 2, 2, 4, 5},
            new int[] {1, 0, 2, 1, 3, 0, 2, 3, 4, 0, 0},
            new double[] {1.25, 1.25, 2.0, 2.0, 2.5, 2.5, 1.5, 1.5, 0.75, 1.0, 0.5});

    /**
     * No log is passed, and the last argument, 10, is the factor the expected costs below are
     * scaled by.
     */
    private static Tsp2po.Matrix matrix(AbstractGraph graph, int[] vertexIds, double maxCost) throws Exception {
        return Tsp2po.createMatrix(graph, vertexIds, maxCost, null, new Properties(), 10);
    }

    @Test
    void matrixHoldsCheapestRoutesAndSolvedTourTheirPaths() throws Exception {
        // Rows and columns follow the given stops, so [1][2] is vertex 2 to vertex 4. Each
        // expected entry is the cost times ten with the fraction dropped, plus one: 3.25 gives 33
        // and 4.0 gives 41.
        Tsp2po.Matrix mx = matrix(GRAPH, new int[] {0, 2, 4}, 100);
        // 0->2 costs 3.25, 0->4 4.0, 2->0 1.75, 2->4 0.75, 4->0 1.0, 4->2 4.25: times 10, rounded up.
        assertArrayEquals(new long[][] {{0, 33, 41}, {18, 0, 8}, {11, 43, 0}}, mx.costs);
        assertArrayEquals(new int[] {0, 1, 2, 4}, mx.paths[0][2]);
        assertArrayEquals(new int[] {2, 4, 0}, mx.paths[1][0]);
        assertArrayEquals(new int[] {4, 0, 1, 2}, mx.paths[2][1]);

        int[] tour = Tsp2po.solve(mx, new Log(), true, 0, null);
        // The ring 0,1,2,0 costs 33+8+11=52, against 41+43+18=102 the other way round.
        assertArrayEquals(new int[] {0, 1, 2, 0}, tour);
        assertArrayEquals(new int[][] {{0, 1, 2}, {2, 4}, {4, 0}}, mx.getTourPaths(tour));
    }

    @Test
    void unreachableStopsGetSentinelAndEmptyPath() throws Exception {
        // 5->2 costs 3.75, beyond maxCost; no road leads to 5.
        Tsp2po.Matrix mx = matrix(GRAPH, new int[] {5, 0, 2}, 3.5);
        // Row 0 is vertex 5, whose only road leads to 0 at 0.5, giving 6.
        assertEquals(6, mx.costs[0][1]);
        assertEquals(UNREACHABLE, mx.costs[0][2]);
        assertArrayEquals(new int[0], mx.paths[0][2]);
        assertEquals(UNREACHABLE, mx.costs[1][0]);
        assertArrayEquals(new int[0], mx.paths[1][0]);
        assertEquals(33, mx.costs[1][2]);
    }

    @Test
    void repeatedVertexIdIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> matrix(GRAPH, new int[] {0, 2, 0}, 100));
    }

    @Test
    void overlayShortcutLowersCostAndLeavesBaseGraphAlone() throws Exception {
        int[] stops = {0, 2, 4};
        long[][] before = matrix(GRAPH, stops, 100).costs;
        OverlayGraph overlay = new OverlayGraph(GRAPH, new int[] {0}, new int[] {4}, new double[] {0.25});
        Tsp2po.Matrix mx = matrix(overlay, stops, 100);
        // The shortcut 0->4 at 0.25 gives 3 and becomes the path; 0->2 stays 33 because no overlay
        // edge shortens it.
        assertEquals(3, mx.costs[0][2]);
        assertArrayEquals(new int[] {0, 4}, mx.paths[0][2]);
        assertEquals(33, mx.costs[0][1]);
        assertArrayEquals(before, matrix(GRAPH, stops, 100).costs);
    }
}
