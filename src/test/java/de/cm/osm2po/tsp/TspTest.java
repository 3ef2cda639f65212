/*
 * Tests the TSP solvers and tour helpers against exact answers. Cost matrices are built either
 * from seeded random numbers or from positions on a line. Brute force over every order of the
 * inner stops gives the optimum for comparison. Each test checks that a result keeps the same
 * stops and endpoints, and then checks it against that optimum or against the starting tour. Ring
 * tours start and end at the same stop; open tours keep both of their endpoints fixed.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TspTest {

    private static final Log LOG = new Log();
    /**
     * Discards every event, for tests that do not inspect progress.
     */
    private static final TspResult.EventListener QUIET = (e, t, c, p) -> {};

    private static long[][] randomMatrix(int n, boolean symmetric, long seed) {
        Random random = new Random(seed);
        long[][] mx = new long[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i != j) {
                    // The diagonal stays 0 and other entries fall in 1..100. For a symmetric
                    // matrix, row j was filled before row i when j < i, so mirroring mx[j][i] is
                    // safe. A fixed seed makes each test's matrix repeatable.
                    mx[i][j] = (symmetric && j < i) ? mx[j][i] : 1 + random.nextInt(100);
                }
            }
        }
        return mx;
    }

    /** Costs between stops at the given positions on a line. */
    private static long[][] lineMatrix(long... positions) {
        long[][] mx = new long[positions.length][positions.length];
        for (int i = 0; i < positions.length; i++) {
            for (int j = 0; j < positions.length; j++) {
                // Distance is the gap between positions, so positions 0 and -2 cost 2 either way.
                mx[i][j] = Math.abs(positions[i] - positions[j]);
            }
        }
        return mx;
    }

    /** The cheapest cost over all orders of tour's inner stops from position x1 on. */
    private static long bruteForce(long[][] mx, int[] tour, int x1) {
        // The first and last positions never move. Each level swaps every later inner stop into x1
        // and recurses, so a 10-stop ring tries 9! orders. Once x1 reaches the last index, the
        // current order's legs are summed.
        if (x1 >= tour.length - 1) {
            long cost = 0;
            for (int i = 0; i < tour.length - 1; i++) {
                cost += mx[tour[i]][tour[i + 1]];
            }
            return cost;
        }
        long min = Long.MAX_VALUE;
        for (int k = x1; k < tour.length - 1; k++) {
            int[] swapped = tour.clone();
            swapped[x1] = tour[k];
            swapped[k] = tour[x1];
            min = Math.min(min, bruteForce(mx, swapped, x1 + 1));
        }
        return min;
    }

    private static void assertSameStopsAndEndpoints(int[] expected, int[] tour) {
        // With equal endpoints, equal sorted copies mean both tours visit the same stops the same
        // number of times.
        assertEquals(expected[0], tour[0]);
        assertEquals(expected[expected.length - 1], tour[tour.length - 1]);
        int[] a = expected.clone();
        int[] b = tour.clone();
        Arrays.sort(a);
        Arrays.sort(b);
        assertArrayEquals(a, b);
    }

    @Test
    void solveFindsOptimumAsRingAndAsOpenTour() {
        long[][] mx = randomMatrix(10, false, 1);
        int[][] initialTours = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
        for (int[] initial : initialTours) {
            // Equal first and last stops mark a ring; otherwise stop 9 must stay the fixed end of
            // the open tour.
            boolean asRing = initial[0] == initial[initial.length - 1];
            int[] tour = Tsp2po.solve(new Tsp2po.Matrix(mx, null), LOG, asRing, 0, null);
            assertSameStopsAndEndpoints(initial, tour);
            assertEquals(bruteForce(mx, initial, 1), TspUtils.calcTourCosts(tour, mx));
        }
    }

    @Test
    void chainReturnsPermutationNoCostlierThanInitialTour() {
        long[][] mx = randomMatrix(9, false, 2);
        int[] initial = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0};
        int[] tour = Tsp2po.solve(new Tsp2po.Matrix(mx, null), LOG, true, 0, "GSaistux");
        assertSameStopsAndEndpoints(initial, tour);
        // Only no worsening is required, not the optimum.
        assertTrue(TspUtils.calcTourCosts(tour, mx) <= TspUtils.calcTourCosts(initial, mx));
    }

    @Test
    void tspAAndTspSFindOptimumOfSymmetricMatrix() {
        long[][] mx = randomMatrix(9, true, 3);
        long optimum = bruteForce(mx, TspUtils.createInitialTour(mx, true), 1);
        for (TspResult result : List.of(TspA.createPermuteAndPruneTour(mx, QUIET),
                TspS.createPermuteAndPruneTour(mx, QUIET))) {
            assertEquals(optimum, result.getCost());
            assertEquals(optimum, TspUtils.calcTourCosts(result.getAnyTour(), mx));
        }
    }

    @Test
    void resultCountsEqualCostToursKeepsTenAndResetsOnCheaperOne() {
        // All legs equal: every one of the 5! orders is optimal.
        long[][] flat = new long[6][6];
        for (long[] row : flat) {
            Arrays.fill(row, 1);
        }
        TspResult all = TspA.improvePermuteAndPrune(flat, new int[] {0, 1, 2, 3, 4, 5, 0}, 0, QUIET);
        // Stops 1..5 can be ordered in 5! = 120 ways, each costing 6. All of them are counted, but
        // only 10 are kept.
        assertEquals(120, all.getNumberOfTours());
        assertEquals(10, all.getAltTours().size());

        // One optimal ring, found after costlier tours, and its reverse.
        long[][] mx = randomMatrix(7, true, 4);
        List<TspResult.Event> events = new ArrayList<>();
        TspResult best = TspS.improvePermuteAndPrune(mx, new int[] {0, 1, 2, 3, 4, 5, 6, 0}, 0,
                (e, t, c, p) -> events.add(e));
        // An earlier IMPROVED than the last one proves that at least two cheaper tours replaced
        // previous bests.
        assertTrue(events.indexOf(TspResult.Event.IMPROVED) < events.lastIndexOf(TspResult.Event.IMPROVED));
        // In a symmetric matrix a ring and its reverse cost the same, so here exactly these two
        // tie.
        assertEquals(2, best.getNumberOfTours());
        int[] reversed = best.getAltTours().get(1).clone();
        for (int a = 0, b = reversed.length - 1; a < b; a++, b--) {
            int c = reversed[a];
            reversed[a] = reversed[b];
            reversed[b] = c;
        }
        assertArrayEquals(best.getAltTours().get(0), reversed);
    }

    @Test
    void improveMethodsKeepEndpointsAndNeverRaiseCost() {
        long[][] mx = randomMatrix(9, false, 5);
        int[] open = {3, 0, 8, 1, 6, 2, 7, 4, 5};
        List<UnaryOperator<int[]>> improvers = List.of(
                t -> TspUtils.improveInsertion(mx, t),
                t -> TspUtils.improveTwoOpt(mx, t),
                t -> TspUtils.improveSimulatedAnnealing(mx, t));
        for (UnaryOperator<int[]> improver : improvers) {
            int[] tour = improver.apply(open);
            // The improver must return a new array and leave its input untouched.
            assertArrayEquals(new int[] {3, 0, 8, 1, 6, 2, 7, 4, 5}, open);
            assertSameStopsAndEndpoints(open, tour);
            // Strictly cheaper: each method finds some gain on this scrambled start.
            assertTrue(TspUtils.calcTourCosts(tour, mx) < TspUtils.calcTourCosts(open, mx));
        }
    }

    @Test
    void greedyGoesToNearestStopAndStarOrdersByCostFromCentre() {
        long[][] mx = lineMatrix(0, -2, 3, -4, 10);
        int[] open = {0, 1, 2, 3, 4};
        // From 0 the nearest is -2 (cost 2), then -4 (cost 2), then 3 (cost 7). Stop 4 stays last
        // as the endpoint.
        assertArrayEquals(new int[] {0, 1, 3, 2, 4}, TspUtils.createGreedyTour(mx, open));
        // Costs from stop 0 are 2, 3 and 4 for stops 1, 2 and 3, so the inner stops are sorted
        // ascending.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, TspUtils.createStarTour(mx, new int[] {0, 3, 2, 1, 4}));
    }

    @Test
    void last5TourOptimalIsFalseForCrossedStretchWithinWindow() {
        long[][] mx = lineMatrix(0, 1, 2, 3, 4, 5, 6);
        assertTrue(TspUtils.isLast5TourOptimal(mx, new int[] {0, 1, 2, 3, 4, 5, 6}, 4));
        // Positions 0..4 hold 0→2→1→3, costing 5 instead of 3.
        assertFalse(TspUtils.isLast5TourOptimal(mx, new int[] {0, 2, 1, 3, 4, 5, 6}, 4));
        // The crossing lies before the last five positions up to 6.
        assertTrue(TspUtils.isLast5TourOptimal(mx, new int[] {0, 2, 1, 3, 4, 5, 6}, 6));
    }
}
