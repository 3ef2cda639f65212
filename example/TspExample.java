import de.cm.osm2po.Version;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.tsp.Tsp2po;
import de.cm.osm2po.tsp.TspUtils;

import java.util.Arrays;
import java.util.Properties;

/**
 * Builds a cost matrix by routing on a small road graph and solves the ring tour over it.
 * Run after the build: java -cp target/classes example/TspExample.java
 */
public class TspExample {

    public static void main(String[] args) throws Exception {
        System.out.println(Version.getName() + " " + Version.getVersion());

        // Six crossings and seven two-way roads, each road as two directed edges.
        int[] a = {0, 1, 2, 3, 4, 0, 1};
        int[] b = {1, 2, 3, 4, 5, 5, 4};
        double[] km = {2.0, 1.5, 2.5, 1.0, 3.0, 4.0, 2.2};
        int[] sourceIds = new int[14];
        int[] targetIds = new int[14];
        double[] costs = new double[14];
        for (int i = 0; i < 7; i++) {
            sourceIds[2 * i] = a[i];
            targetIds[2 * i] = b[i];
            sourceIds[2 * i + 1] = b[i];
            targetIds[2 * i + 1] = a[i];
            costs[2 * i] = costs[2 * i + 1] = km[i];
        }
        Graph graph = new Graph(sourceIds, targetIds, costs);

        // Costs in metres: the matrix holds longs.
        Log log = new Log();
        Tsp2po.Matrix matrix = Tsp2po.createMatrix(graph, new int[] {0, 3, 1, 5}, 100, log, new Properties(), 1000);
        int[] tour = Tsp2po.solve(matrix, log, true, 0, null);

        System.out.println("Tour: " + Arrays.toString(tour));
        System.out.println("Cost: " + TspUtils.calcTourCosts(tour, matrix.costs));
        for (int[] path : matrix.getTourPaths(tour)) {
            System.out.println("Path: " + Arrays.toString(path));
        }
    }
}
