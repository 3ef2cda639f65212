package de.cm.osm2po.tsp;

import java.util.Arrays;

public class TspS {

    /**
     * Row indices into the table built by calcInOutMins12.
     */
    private static final int MINOUT1 = 0;
    private static final int MINOUT2 = 1;
    private static final int MININ1 = 2;
    private static final int MININ2 = 3;


    private TspS() {}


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

        if(minCost <= 0) {
            minCost = TspUtils.calcTourCosts(initialTour, mx);
        }

        int[] tour = Arrays.copyOf(initialTour, initialTour.length);
        int[] minTour = Arrays.copyOf(initialTour, initialTour.length); // track only shortest tour
        // The minima are computed once for the whole search and, unlike in TspA, are not updated
        // as stops get fixed.
        long[][] bps = calcInOutMins12(mx);
        long bounds = calcInitialBounds(bps);
        TspResult tspResult = new TspResult(eventListener);
        tspResult.onInitialTour(minTour, minCost);


        permuteAndPrune(1, tour.length-2, mx, tour, 0, bps, bounds, minTour, minCost, tolerance, tspResult);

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
        long[][] bps,
        long bounds,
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

            cost += mx[tour[x1-1]][tour[x1]];
            cost += mx[tour[x1]][tour[x1+1]];

            // Using <= means tours of equal cost are reported as alternatives and refresh mintour.
            if(cost <= mincost) {
                mincost = cost;
                System.arraycopy(tour, 0, mintour, 0, tour.length);
                tspResult.onAlternativeOrBetterTour(tour, cost);

                int[] improvedTour = TspUtils.improveTwoOpt(mx, TspUtils.improveInsertion(mx, tour));
                long improvedCost = TspUtils.calcTourCosts(improvedTour, mx);
                if(improvedCost < mincost) {
                    mincost = improvedCost;
                    tspResult.onUpperBoundsReduced(improvedTour, improvedCost);
                }
            }
        }

        else if(TspUtils.isLast5TourOptimal(mx, tour, x1-1)) { // try e.g. 1 ** ** ** **

            int v0 = tour[x1-1];
            // At the top level the start vertex uses its second-smallest outgoing cost; deeper
            // levels use the smallest.
            long bps0 = bps[x1 == 1 ? MINOUT2 : MINOUT1][v0];

            for(int k=x1; k<=x2; k++) {

                int vk = tour[k];
                long newCost = cost + mx[v0][vk];
                // Subtracts half of the two edge estimates, rounded up: bps0=3 and a second
                // minimum of 4 for vk give (3+4+1)>>>1=4.
                long newBounds = bounds - ((bps0 + bps[MINOUT2][vk] + 1) >>> 1);

                if(tolerance > 0d) {
                    // The child receives the scaled value, so scaling applies again at each level.
                    double overbound = 1d + (((x2 - x1) - 1) * tolerance / x2);
                    newBounds = (long) (newBounds * overbound);
                }

                if(newCost + newBounds <= mincost) {

                    // swap tours k and x1
                    int c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;

                    // next round -  will retour from start to finish
                    mincost = permuteAndPrune(x1 + 1, x2, mx, tour, newCost, bps, newBounds, mintour, mincost, tolerance, tspResult);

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
     * Half of the sum of the two smallest outgoing costs of all stops.
     */
    private static long calcInitialBounds(long[][] bps) {
        long bounds = 0;
        for(int i=0; i<bps[0].length; i++) {
            bounds += bps[MINOUT1][i] + bps[MINOUT2][i];
        }
        // Two stops with minima (3,5) and (2,4) give (8+6)>>>1=7.
        return (bounds >>> 1);
    }


    private static long[][] calcInOutMins12(long[][] mx) {
        long[][] bps = new long[4][mx.length]; // fill with parallel in/out minima/min2nd
        for(int i=0; i<mx.length; i++) {
            // A single stop keeps the sentinel in all four slots.
            long minOut1 = 18014398509481984L;
            long minOut2 = 18014398509481984L;
            long minIn1 = 18014398509481984L;
            long minIn2 = 18014398509481984L;
            for(int j=0; j<mx.length; j++) {
                if(j != i) {
                    long out = mx[i][j];
                    // Using <= lets equal values fill both slots: outgoing costs 5 and 5 give
                    // min1=5 and min2=5.
                    if(out <= minOut1) {
                        minOut2 = minOut1;
                        minOut1 = out;
                    }
                    else if(out < minOut2) {
                        minOut2 = out;
                    }
                    long in = mx[j][i];
                    if(in <= minIn1) {
                        minIn2 = minIn1;
                        minIn1 = in;
                    }
                    else if(in < minIn2) {
                        minIn2 = in;
                    }
                }
            }
            bps[MINOUT1][i] = minOut1;
            bps[MINOUT2][i] = minOut2;
            bps[MININ1][i] = minIn1;
            bps[MININ2][i] = minIn2;
        }
        return bps;
    }

}
