package de.cm.osm2po.tsp;

import java.util.Arrays;

/**
 * Big guns. Brute force. Use at your own risk.
 *
 */
public class TspA {

    private TspA() {}


    /**
     * Solves a TSP by searching all permutations
     *
     * @return A TspResult holding all alternate optimal tours and a few stats.
     */
    public static TspResult createPermuteAndPruneTour (long[][] mx, TspResult.EventListener eventListener) {
        int[] initialTour = TspUtils.createGreedyRingTour(mx);
        return improvePermuteAndPrune(mx, initialTour, 0d, eventListener);
    }


    /**
     * Tries to improve an existing tour by searching all permutations.
     * Tolerance may reduce runtime dramatically but could miss the optimum.
     * Tolerance is relative to tour length: 1.0 means 100%.
     * Try something like tolerance=0.0025 ('middle point between 0% and 1%')
     *
     * @return A TspResult holding all alternate optimal tours and a few stats.
     */
    public static TspResult improvePermuteAndPrune(long[][] mx, int[] initialTour, double tolerance, TspResult.EventListener eventListener) {
        return improvePermuteAndPrune(mx, initialTour, 0, tolerance, eventListener);
    }


    public static TspResult improvePermuteAndPrune(long[][] mx, int[] initialTour, long minCost, double tolerance, TspResult.EventListener eventListener) {

        // A non-positive minCost means the cost of initialTour is used.
        if(minCost <= 0) {
            minCost = TspUtils.calcTourCosts(initialTour, mx);
        }

        int[] tour = Arrays.copyOf(initialTour, initialTour.length);
        int[] minTour = Arrays.copyOf(initialTour, initialTour.length); // track only shortest tour
        TspResult tspResult = new TspResult(eventListener);
        tspResult.onInitialTour(minTour, minCost);

        // The first and last tour entries stay fixed; only 1..length-2 are permuted.
        permuteAndPrune(1, tour.length-2, mx, tour, 0, null, minTour, minCost, tolerance, tspResult);

        return tspResult;
    }




    /**
     * Will alter <i>tour</i> in <i>x1, x1+1, ... , x2</i> if permutation is smaller then <i>mincost</i> by replacing the stop at <i>x1</i> iteratively
     * with all stops from <i>x1, x1+1, ... , x2</i> and calling permuteAndPrune(x1+1, x2) recursively.
     * If cost is less or equal mincost array <i>mintour</i> will set to <i>tour</i>.
     */
    private static long permuteAndPrune(
        int x1,
        int x2,
        long[][] mx,
        int[] tour,
        long cost,
        long[] bps,
        int[] mintour,
        long mincost,
        double tolerance,
        TspResult tspResult
    ) {

        tspResult.onPermutation(tour);
        if(2 == x1) {
            tspResult.onTopLevelProgress(tour);
        }

        if(x1 == x2) { // end of recursion

            // cost holds the legs up to tour[x1-1]; the last free stop adds its incoming leg and
            // the leg to the fixed end.
            cost += mx[tour[x1-1]][tour[x1]];
            cost += mx[tour[x1]][tour[x1+1]];

            // Using <= means tours of equal cost are reported as alternatives.
            if(cost <= mincost) {
                mincost = cost;
                System.arraycopy(tour, 0, mintour, 0, tour.length);
                tspResult.onAlternativeOrBetterTour(tour, cost);

                // A local improvement of the found tour only tightens mincost for pruning; it is
                // reported but not copied into mintour.
                int[] improvedTour = TspUtils.improveTwoOpt(mx, TspUtils.improveInsertion(mx, tour));
                long improvedCost = TspUtils.calcTourCosts(improvedTour, mx);
                if(improvedCost < mincost) {
                    mincost = improvedCost;
                    tspResult.onUpperBoundsReduced(improvedTour, improvedCost);
                }
            }
        }

        else if(TspUtils.isLast5TourOptimal(mx, tour, x1-1)) { // try e.g. 1 ** ** ** **

            if(x1 < 2) { // top level
                // bps is null at the top level; deeper levels derive a copy from the parent's.
                bps = calcInitialBounds(mx, tour, x1);
            }
            else {
                bps = calcNextBounds(mx, bps, tour, x1);
            }

            long bounds = bps[mx.length];

            if(tolerance > 0d) {
                // The bound is inflated most near the top and not at all at x1=x2-1: x2=20, x1=1
                // and tolerance 0.0025 give 1.00225.
                double overbound = 1d + (((x2 - x1) - 1) * tolerance / x2);
                bounds = (long) (bounds * overbound);
            }

            for(int k=x1; k<=x2; k++) {

                long cc = cost + mx[tour[x1-1]][tour[k]];

                if(cc + bounds <= mincost) {

                    // swap tours k and x1
                    int c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;

                    // recursive call (will retour from start to finish)
                    mincost = permuteAndPrune(x1 + 1, x2, mx, tour, cc, bps, mintour, mincost, tolerance, tspResult);

                    // unswap
                    c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;
                }
            }
        }
        return mincost;
    }


    /**
     * <b>IMPORTANT</b>: We don't calc half bounds to make calculations more easy!
     */
    private static long[] calcInitialBounds(long[][] mx, int[] tour, int x1) {
        // Indexed by vertex, so vertex values must be below mx.length; the extra last slot holds
        // the sum.
        long[] bps = new long[mx.length + 1];
        long bounds = 0;
        for(int x=x1; x<tour.length-1; x++) {
            int vx = tour[x];
            long bound = calcOneBound(mx, bps, tour, x1, vx);
            bounds += bound;
        }
        bps[mx.length] = bounds;
        return bps;
    }

    private static long[] calcNextBounds(long[][] mx, long[] bps, int[] tour, int x1) {
        // Clone so sibling branches still see the parent's bounds.
        long[] bpsNew = bps.clone();
        int v0 = tour[x1-1];
        long bps0 = bps[v0];
        long bnd0 = bps0 & 0x3fffffffffffffL; // 54 bits
        long oldBounds = bps[mx.length];
        // v0 is placed and leaves the remaining set, so its bound drops out of the sum.
        long newBounds = oldBounds - bnd0;
        for(int x=x1; x<tour.length-1; x++) {
            int vx = tour[x];
            long bpsX = bps[vx];
            // Vertices whose nearest candidate was v0 need a new minimum, since v0 is now fixed.
            int vmin = (int) (bpsX >>> 54);
            if(vmin == v0) {
                long bndOld = bpsNew[vx] & 0x3fffffffffffffL; // ..  54 bits
                long bndNew = calcOneBound(mx, bpsNew, tour, x1, vx);
                newBounds += (bndNew - bndOld);
            }
        }
        bpsNew[mx.length] = newBounds;
        return bpsNew;
    }


    private static long calcOneBound(long[][] mx, long[] bps, int[] tour, int x1, int v) {
        long minOut = 18014398509481984L;
        long minvOut = 0;
        int x2 = tour.length-1;
        // Candidates are positions x1 to the end, including the fixed last entry.
        for(int x=x1; x<=x2; x++) {
            int vx = tour[x];
            if(v != vx) {
                long out = mx[v][vx];  // +..
                if(out <= minOut) {
                    minOut = out;
                    minvOut = vx;
                }
            }
        }
        // With no candidate, or only sentinel costs, the stop contributes 0 instead of the
        // sentinel.
        if(18014398509481984L == minOut) {
            minOut = 0;
        }
        // The top 10 bits hold the vertex and the low 54 bits the cost, so the vertex must be
        // below 1024 and the cost below 2^54. The >>> in calcNextBounds reads the vertex back even
        // when the sign bit is set.
        bps[v] = (minvOut << 54) | minOut;  // store minimum dist and related vertex
        return minOut;
    }

}
