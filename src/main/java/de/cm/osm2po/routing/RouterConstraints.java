package de.cm.osm2po.routing;

/**
 * A search settles no vertex whose cost exceeds maxCost, and stops once all targets are settled.
 */
public class RouterConstraints {

    public final double maxCost;
    public final int[] targetIds;

    public RouterConstraints(double maxCost, int[] targetIds) {
        this.maxCost = maxCost;
        this.targetIds = targetIds;
    }
}
