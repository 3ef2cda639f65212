/*
 * Collects the outcome of a permutation search: the lowest cost seen, up to ten tours at that
 * cost, a count of all tours at that cost and a two-part permutation counter. Every tracking call
 * also forwards an Event to the listener, whose symbol marks it in log output. onInitialTour must
 * be called first; it seeds the cost and list that later reports compare against.
 */
package de.cm.osm2po.tsp;

import java.util.ArrayList;
import java.util.List;

public class TspResult {

    public final EventListener eventListener;

    /**
     * Set by onInitialTour so the first reported tour replaces the initial one even at equal cost.
     */
    private boolean initial;

    private List<int[]> minTours = new ArrayList<>();
    private long nMinTours = 0;
    private long minCost = 18014398509481984L;

    private long permutationsCounter = 0;
    /**
     * Counts how often permutationsCounter wrapped past Long.MAX_VALUE.
     */
    private long permutationsCarryCounter = 0;


    public interface EventListener {
        void on(Event event, int[] tour, long cost, String permutationCounter);
    }


    public TspResult(EventListener eventListener) {
        this.eventListener = eventListener;
    }



    public enum Event {
        INIT('V'),
        IMPROVED('O'),
        ALTERNATIVE('o'),
        UPPERBOUNDSREDUCED('-'),
        TOPLEVELCHANGED('|'),
        ALIVE(':');

        public final char symbol;

        Event(char symbol) {
            this.symbol = symbol;
        }
    };


    // Useful facts around a TspResult

    /**
     * @return The tour's cost.
     */
    public long getCost() {
        return minCost;
    }

    /**
     * @return Returns a TSP tour with minimal cost (always <i>getAltTours().get(0)</i>)
     */
    public int[] getAnyTour() {
        // Throws IndexOutOfBoundsException until onInitialTour has added a tour.
        return minTours.get(0);
    }

    /**
     * @return Returns a (max. 10 elements containing) list of all discovered tours with equal cost (clones).
     */
    public List<int[]> getAltTours() {
        return minTours;
    }


    /**
     * Please note: Will stop tracking found tours if bigger then 10. But will count all.
     */
    public long getNumberOfTours() {
        return nMinTours;
    }


    public final String getPermutationCounter() {
        // Prints carry and counter joined by a dot, e.g. "2.15".
        return permutationsCarryCounter + "." + permutationsCounter;
    }



    //
    // Tracking
    //

    public final void onInitialTour(int[] tour, long cost) {
        initial = true;
        minCost = cost;
        minTours.clear();
        minTours.add(tour.clone());
        nMinTours = 1;
        eventListener.on(Event.INIT, tour, cost, getPermutationCounter());
    }

    public final void onAlternativeOrBetterTour(int[] tour, long cost) {

        // After an initial cost of 100, a tour at 100 reports IMPROVED and resets the list; a
        // further tour at 100 reports ALTERNATIVE and is appended.
        if(initial || cost < minCost) {
            initial = false;
            nMinTours = 0;
            minTours.clear();
            eventListener.on(Event.IMPROVED, tour, cost, getPermutationCounter());
        }
        else {
            eventListener.on(Event.ALTERNATIVE, tour, cost, getPermutationCounter());
        }
        minCost = cost;
        // All tours are counted, but only the first ten at the current cost are stored.
        if((++nMinTours) <= 10) {
            minTours.add(tour.clone());
        }
    }

    public final void onPermutation(int[] tour) {
        // The increment wraps to a negative value at overflow; the counter restarts and the carry
        // grows.
        if((++permutationsCounter) < 0) { // overflow?
            permutationsCounter = 0;
            ++permutationsCarryCounter;
            eventListener.on(Event.ALIVE, tour, 0, getPermutationCounter());
        }
    }

    public final void onUpperBoundsReduced(int[] tour, long cost) {
        eventListener.on(Event.UPPERBOUNDSREDUCED, tour, cost, getPermutationCounter());
    }

    public final void onTopLevelProgress(int[] tour) {
        eventListener.on(Event.TOPLEVELCHANGED, tour, 0, getPermutationCounter());
    }

}
