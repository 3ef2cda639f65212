package de.cm.osm2po.routing;

import java.util.Arrays;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

/**
 * A Graph with extra edges laid over it. The router sees the base's edges and the extra ones;
 * the base is left unchanged.
 */
public class OverlayGraph extends AbstractGraph {

    public OverlayGraph(Graph base, int[] sourceIds, int[] targetIds, double[] costs) {
        super(IntStream.concat(Arrays.stream(base.sourceIds), Arrays.stream(sourceIds)).toArray(),
                IntStream.concat(Arrays.stream(base.targetIds), Arrays.stream(targetIds)).toArray(),
                DoubleStream.concat(Arrays.stream(base.costs), Arrays.stream(costs)).toArray());
    }
}
