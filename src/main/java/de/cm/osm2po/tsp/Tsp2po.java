/*
 * Builds an all-pairs cost and path matrix over a set of graph vertices by running one router
 * traversal per source vertex, then searches that matrix for a cheap visiting order. createMatrix
 * fills a Matrix whose row and column indices follow the order of the given vertexIds. solve works
 * only on Matrix.costs and returns a tour as an array of matrix indices, or null when the result
 * costs more than the initial tour. getTourPaths turns such a tour back into stored vertex paths.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.AbstractGraph;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayVertexRouter;
import de.cm.osm2po.routing.RouterConstraints;
import de.cm.osm2po.routing.RouterParameters;
import de.cm.osm2po.routing.TargetCostsAware;
import de.cm.osm2po.routing.VertexRouter;

import java.util.Arrays;
import java.util.Properties;

/**
 * Utility methods helping to prepare a TSP matrix using the Routing Engine osm2po ships with.
 *
 */
public class Tsp2po {

    private Tsp2po() {}


    /**
     * Holds the two arrays exactly as passed to the constructor; both are indexed
     * [sourceIdx][targetIdx] in vertexIds order.
     */
    public static final class Matrix {

        /**
         * The cost matrix. costs[sourceIdx][targetIdx]
         */
        public final long[][] costs;

        /**
         * An array of int arrays representing the vertexIds of the way from source to target.
         * <i>paths[sourceIdx][targetIdx]</i> contains vertexIds from the <i>sourceIdx</i>, the <i>targetIdx</i>
         * and all vertexIds in between.
         */
        public final int[][][] paths;


        public Matrix(long[][] costs, int[][][] paths) {
            this.costs = costs;
            this.paths = paths;
        }


        /**
         * @return Returns (a reference to) the vertexIds of the real paths represented by a tour
         */
        public final int[][] getTourPaths(int[] tour) {
            // A tour of k entries has k-1 legs, e.g. tour [0,2,1,0] yields the paths 0→2, 2→1 and
            // 1→0; the returned inner arrays are the matrix's own arrays, and a diagonal pair
            // yields null.
            int n = tour.length-1;
            int[][] paths = new int[n][];
            for(int i=0; i<n; i++) {
                int sourceIdx = tour[i];
                int targetIdx = tour[i+1];
                paths[i] = this.paths[sourceIdx][targetIdx];
            }
            return paths;
        }

    }



    public static <G extends AbstractGraph> Matrix createMatrix(
        G graph,            // Routing Engine aware Graph
        int[] vertexIds,    // somehow related to stops
        double maxCost,     // per matrix element to save routing runs
        Log log,            // can be null
        Properties params,  // Parameters for cost calculation
        double dbl2LongFactor
    ) throws Exception {

        if(null == log) {
            log = new Log();
        }

        // Duplicate ids are rejected with a pairwise check that is quadratic in n; an n of 0 or 1
        // passes it.
        int n = vertexIds.length;

        // Check for unique ids
        for(int i=0; i<n-1; i++) {
            for(int j=i+1; j<n; j++) {
                if(vertexIds[i] == vertexIds[j]) {
                    throw new IllegalArgumentException("Intermediate Points must be differently");
                }
            }
        }

        // An OverlayGraph gets an OverlayVertexRouter, any other graph is cast to Graph for a
        // VertexRouter, so a graph of neither type fails with a ClassCastException.
        boolean ovlMode = graph instanceof OverlayGraph;

        AbstractRouter<?> router = ovlMode
                ? AbstractRouter.newRouter(OverlayVertexRouter.class, (OverlayGraph) graph, log)
                : AbstractRouter.newRouter(VertexRouter.class, (Graph) graph, log);


        // Works on a copy so the swaps below never disturb vertexIds, which stays the column order
        // of the matrix.
        int[] cpVertexIds = Arrays.copyOf(vertexIds, n);

        long[][] matrixCosts = new long[n][n];
        int[][][] matrixPaths = new int[n][n][];  // nested arrays of path vertexIds ordinals defining the path


        for(int y=0; y<n; y++) {

            // Arrange vertexIds for the route
            int swap = cpVertexIds[0];
            // Positions from y upward are untouched by earlier rows, so cpVertexIds[y] still
            // equals vertexIds[y]; swapping it to the front makes it the source while entries
            // 1..n-1 hold every other id, e.g. row 1 routes from vertexIds[1] to {vertexIds[0],
            // vertexIds[2..]}.
            cpVertexIds[0] = cpVertexIds[y];
            cpVertexIds[y] = swap;

            int sourceId = cpVertexIds[0];
            int[] targetIds = Arrays.copyOfRange(cpVertexIds, 1, n);

            log.progress("Populating Matrix Row ["+y+"] from SourceId " + sourceId);

            // One traversal per row reaches all targets at once, and maxCost stops the search
            // early; the router's state from this call is read below and replaced by the next
            // row's call.
            router.traverse(sourceId, new RouterConstraints(maxCost, targetIds), new RouterParameters(params));

            // Assumes the chosen router implements TargetCostsAware, otherwise the cast throws.
            TargetCostsAware tca = (TargetCostsAware) router;

            for(int z=0; z<n; z++) {

                // Columns are visited starting at the diagonal and wrapping around, e.g. n=4, y=2
                // gives x = 2, 3, 0, 1; only the order of the warnings depends on this.
                int x = z + y;
                if(x >= n) {
                    x -= n;
                }
                if(x == y) {
                    matrixCosts[y][x] = 0L;
                }
                else {
                    // A target is missing when the traversal did not reach it, for instance
                    // because its cost would exceed maxCost.
                    if(router.isVisited(vertexIds[x])) {
                        // Scales to long and adds 0.5 before rounding, so any fraction rounds up
                        // and exact values gain one, e.g. factor 10 and cost 1.23 give 13, cost
                        // 1.2 gives 13 as well.
                        matrixCosts[y][x] = StrictMath.round(dbl2LongFactor * tca.getTargetCost(vertexIds[x]) + 0.5); // round up
                        matrixPaths[y][x] = router.makePath(vertexIds[x]);
                    }
                    else {
                        // The fixed large cost keeps unreachable pairs far more expensive than
                        // real ones, and the empty path keeps getTourPaths from returning null for
                        // them.
                        matrixCosts[y][x] = 18014398509481984L;
                        matrixPaths[y][x] = new int[0];
                        log.warn("TSP  Matrix [" + y + "][" + x + "] unreachable!");
                    }
                }
            }
        }
        return new Matrix(matrixCosts, matrixPaths);
    }



    public static int[] solve(Matrix mx, Log log, boolean asRing, double tolerance, String tspChain) {

        // Tours are arrays of matrix indices; asRing is passed on to decide the tour's shape.
        int[] tour = TspUtils.createInitialTour(mx.costs, asRing);
        long initialCost = TspUtils.calcTourCosts(tour, mx.costs);
        long improvedCost;

        // Number of tour entries minus the two end entries; used only in log output and for the
        // size limit below.
        int tspN = tour.length-2;

        // IMPROVED events are logged at level 7, all other events at level 4, with the tour text
        // cropped to 40 characters.
        TspResult.EventListener tspLogger = (e, t, c, p) -> {
            String msg = Utils.stringCropMid(Arrays.toString(t), 40) + " "
                + e.symbol + " " + (c != 0 ? "["+c+"] ":"") + p;
            log.log(msg, TspResult.Event.IMPROVED == e ? 7 : 4, null);
        };


        //
        // Use a magic chain to manually optimize the tour
        //
        if(tspChain != null) {
            log.info("TSP [" + tspN + "] Creating debug tour '" + tspChain + "'");
            // Each character applies one construction or improvement step to the current tour in
            // sequence; any other character is ignored.
            for(char c : tspChain.toCharArray()) {
                switch (c) {
                    case 'G':
                        tour = TspUtils.createGreedyTour(mx.costs, tour);
                        break;
                    case 'S':
                        tour = TspUtils.createStarTour(mx.costs, tour);
                        break;
                    case 'a':
                        tour = TspA.improvePermuteAndPrune(mx.costs, tour, tolerance, tspLogger).getAnyTour();
                        break;
                    case 'i':
                        tour = TspUtils.improveInsertion(mx.costs, tour);
                        break;
                    case 's':
                        tour = TspS.improvePermuteAndPrune(mx.costs, tour, tolerance, tspLogger).getAnyTour();
                        break;
                    case 't':
                        tour = TspUtils.improveTwoOpt(mx.costs, tour);
                        break;
                    case 'u':
                        tour = TspUtils.improveSimulatedAnnealing(mx.costs, tour);
                        break;
                    case 'x':
                        tour = TspA.improvePermuteAndPrune(mx.costs, tour, tolerance, tspLogger).getAnyTour();
                        break;
                }
            }
            // A chain that ends worse than the initial tour yields null instead of a tour.
            if(TspUtils.calcTourCosts(tour, mx.costs) > initialCost) {
                return null;
            }
            return tour;
        }

        //
        // The 'natural' way to improve the tour
        //
        log.note("TSP [" + tspN + "] Creating initial tour");
        improvedCost = initialCost;

        // Each round improves two copies with the same heuristics in opposite order and keeps the
        // cheaper one; rounds repeat only while the cost strictly drops.
        for(;;) { // forever

            // Taken before tour is reassigned, so the second pass starts from the same tour as the
            // first.
            int[] tour2 = Arrays.copyOf(tour, tour.length);

            long newCost;

            // Modify/improve existing tour
            tour = TspUtils.improveTwoOpt(mx.costs,
                TspUtils.improveSimulatedAnnealing(mx.costs,
                    TspUtils.improveInsertion(mx.costs, tour)));
            newCost = TspUtils.calcTourCosts(tour, mx.costs);

            // Create and modify/improve existing tour in reverse order
            tour2 = TspUtils.improveInsertion(mx.costs,
                TspUtils.improveSimulatedAnnealing(mx.costs,
                    TspUtils.improveTwoOpt(mx.costs, tour2)));
            long newCost2 = TspUtils.calcTourCosts(tour2, mx.costs);
            // On a tie the first pass's tour is kept.
            if(newCost2 < newCost) {
                newCost = newCost2;
                tour = tour2;
            }

            if(newCost < improvedCost) {
                improvedCost = newCost;
            }
            else {
                // The exhaustive permutation search runs only for tours of at most 40 inner stops.
                if(tspN <= 40) {
                    log.note("TSP [" + tspN + "] Tour: " + Arrays.toString(tour));
                    log.note("TSP [" + tspN + "] Cost: " + improvedCost);
                    log.note("TSP [" + tspN + "] Trying to improve tour (may take a while)");
                    if(tolerance <= 0) {
                        // Without a tolerance one is derived from the size, e.g. tspN 33 gives 8 *
                        // 0.0025 = 0.02; at 25 or fewer stops the search stays without tolerance.
                        int tol = tspN - 25;
                        if(tol > 0) {
                            tolerance = tol * 0.0025;
                            log.note("TSP [" + tspN + "] Tolerance set to " + Utils.DF4(tolerance));
                        }
                    }
                    tour = TspA.improvePermuteAndPrune(mx.costs, tour, tolerance, tspLogger).getAnyTour();
                    long newCost1 = TspUtils.calcTourCosts(tour, mx.costs);
                    if(newCost1 < improvedCost) {
                        log.note("TSP [" + tspN + "] Tour could be improved from " + improvedCost + " to " + newCost1);
                        improvedCost = newCost1;
                    }
                    else {
                        log.note("TSP [" + tspN + "] Tour could not be improved");
                    }
                    log.note("TSP [" + tspN + "] " + (tolerance <= 0
                        ? "Tour may be optimal"
                        : ("Tour is the best one found within a tolerance of " + Utils.DF4(tolerance))));
                }
                break; // escape from for(;;)
            }
        }
        // improvedCost never rises above initialCost, so this returns the tour in normal runs.
        if(improvedCost > initialCost) {
            return null;
        }
        return tour;
    }

}
