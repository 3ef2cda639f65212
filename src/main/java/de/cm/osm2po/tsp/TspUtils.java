package de.cm.osm2po.tsp;

import java.util.Arrays;
import java.util.Random;

/**
 * Tour helpers. A tour is an array of matrix indices whose first and last entries stay fixed; only
 * the inner positions 1 .. length-2 are reordered. Every method returns a new array and leaves
 * its argument alone.
 */
public class TspUtils {

    private static final int ANNEALING_STEPS = 10000;
    private static final double ANNEALING_COOLING = 0.999;
    private static final long ANNEALING_SEED = 4711L;

    private TspUtils() {}


    /**
     * @return The stops in their given order, {0,1,..,n-1,0} as a ring, {0,1,..,n-1} otherwise.
     */
    public static int[] createInitialTour(long[][] mx, boolean asRing) {
        int n = mx.length;
        int[] tour = new int[asRing ? n+1 : n];
        for(int i=0; i<n; i++) {
            tour[i] = i;
        }
        // A ring ends where it starts; the new array already holds 0 there.
        return tour;
    }


    public static long calcTourCosts(int[] tour, long[][] mx) {
        long costs = 0;
        for(int i=0; i<tour.length-1; i++) {
            costs += mx[tour[i]][tour[i+1]];
        }
        return costs;
    }


    /**
     * From the first stop always on to the cheapest stop not yet visited.
     */
    public static int[] createGreedyTour(long[][] mx, int[] tour) {
        int[] greedy = Arrays.copyOf(tour, tour.length);
        for(int x=1; x<greedy.length-2; x++) {
            int kMin = x;
            for(int k=x+1; k<greedy.length-1; k++) {
                if(mx[greedy[x-1]][greedy[k]] < mx[greedy[x-1]][greedy[kMin]]) {
                    kMin = k;
                }
            }
            swap(greedy, x, kMin);
        }
        return greedy;
    }


    public static int[] createGreedyRingTour(long[][] mx) {
        return createGreedyTour(mx, createInitialTour(mx, true));
    }


    /**
     * Orders the inner stops by their cost from the first stop, the star's centre.
     */
    public static int[] createStarTour(long[][] mx, int[] tour) {
        Integer[] inner = new Integer[Math.max(0, tour.length-2)];
        for(int i=0; i<inner.length; i++) {
            inner[i] = tour[i+1];
        }
        Arrays.sort(inner, (a, b) -> Long.compare(mx[tour[0]][a], mx[tour[0]][b]));
        int[] star = Arrays.copyOf(tour, tour.length);
        for(int i=0; i<inner.length; i++) {
            star[i+1] = inner[i];
        }
        return star;
    }


    /**
     * Moves one inner stop to another inner position while that strictly lowers the cost.
     */
    public static int[] improveInsertion(long[][] mx, int[] tour) {
        return improveByMoves(mx, tour, (t, from, to) -> {
            int[] moved = Arrays.copyOf(t, t.length);
            if(from < to) {
                System.arraycopy(t, from+1, moved, from, to-from);
            }
            else {
                System.arraycopy(t, to, moved, to+1, from-to);
            }
            moved[to] = t[from];
            return moved;
        });
    }


    /**
     * Reverses an inner stretch while that strictly lowers the cost. The cost is recomputed,
     * since legs may be asymmetric.
     */
    public static int[] improveTwoOpt(long[][] mx, int[] tour) {
        return improveByMoves(mx, tour, (t, i, j) -> {
            int[] reversed = Arrays.copyOf(t, t.length);
            for(int a=Math.min(i, j), b=Math.max(i, j); a<b; a++, b--) {
                swap(reversed, a, b);
            }
            return reversed;
        });
    }


    /**
     * A change of a tour between its inner positions i and j, as a new array.
     */
    private interface Move {
        int[] apply(int[] tour, int i, int j);
    }


    /**
     * Applies the move to every pair of inner positions and keeps each result that strictly
     * lowers the cost, until none does.
     */
    private static int[] improveByMoves(long[][] mx, int[] tour, Move move) {
        int[] best = Arrays.copyOf(tour, tour.length);
        long bestCost = calcTourCosts(best, mx);
        boolean improved = true;
        while(improved) {
            improved = false;
            for(int i=1; i<best.length-1; i++) {
                for(int j=1; j<best.length-1; j++) {
                    if(i != j) {
                        int[] moved = move.apply(best, i, j);
                        long cost = calcTourCosts(moved, mx);
                        if(cost < bestCost) {
                            best = moved;
                            bestCost = cost;
                            improved = true;
                        }
                    }
                }
            }
        }
        return best;
    }


    /**
     * Simulated annealing over swaps of two inner stops. The fixed seed keeps runs repeatable.
     *
     * @return The best tour seen, never costlier than the given one.
     */
    public static int[] improveSimulatedAnnealing(long[][] mx, int[] tour) {
        int[] current = Arrays.copyOf(tour, tour.length);
        int[] best = Arrays.copyOf(tour, tour.length);
        int nInner = tour.length-2;
        if(nInner < 2) {
            return best;
        }
        long currentCost = calcTourCosts(current, mx);
        long bestCost = currentCost;
        // Starts at about one average leg, so a slightly worse swap is often taken at first.
        double temperature = Math.max(1d, (double) currentCost / (tour.length-1));
        Random random = new Random(ANNEALING_SEED);
        for(int step=0; step<ANNEALING_STEPS; step++, temperature *= ANNEALING_COOLING) {
            int a = 1 + random.nextInt(nInner);
            int b = 1 + random.nextInt(nInner);
            swap(current, a, b);
            long cost = calcTourCosts(current, mx);
            if(cost <= currentCost || random.nextDouble() < Math.exp((currentCost - cost) / temperature)) {
                currentCost = cost;
                if(cost < bestCost) {
                    bestCost = cost;
                    best = Arrays.copyOf(current, current.length);
                }
            }
            else {
                swap(current, a, b);
            }
        }
        return best;
    }


    /**
     * Looks at the last five positions up to x (fewer near the start). With the first and the last
     * of them fixed, false when some order of the stops between is strictly cheaper.
     */
    public static boolean isLast5TourOptimal(long[][] mx, int[] tour, int x) {
        int[] last5 = Arrays.copyOfRange(tour, Math.max(0, x-4), x+1);
        return !existsCheaperOrder(mx, last5, 1, calcTourCosts(last5, mx));
    }


    private static boolean existsCheaperOrder(long[][] mx, int[] part, int x1, long cost) {
        if(x1 >= part.length-1) {
            return calcTourCosts(part, mx) < cost;
        }
        for(int k=x1; k<part.length-1; k++) {
            swap(part, x1, k);
            boolean cheaper = existsCheaperOrder(mx, part, x1+1, cost);
            swap(part, x1, k);
            if(cheaper) {
                return true;
            }
        }
        return false;
    }


    private static void swap(int[] tour, int a, int b) {
        int c = tour[a];
        tour[a] = tour[b];
        tour[b] = c;
    }

}
