/*
 * Checks PolygonGridLookup against its brute-force search. A small hand-made case asserts the
 * index returned at chosen points. A random case fills one grid of point lookups per method and
 * requires the two grids to match cell by cell. Polygons are given as [polygon][corner][x,y], and
 * the random case writes its polygons and both grids under the temporary directory.
 */
package garlenex;

import java.util.Random;

import junit.framework.TestCase;

import binaryMatrixFile.BinaryMatrixFile;

/**
 * Tests the lookup of a point in a grid of polygons.
 */
public class PolygonGridLookupTest extends TestCase {

    /**
     * Test method for creating a lookup.
     */
    public void testPolygonGridLookupSimple() {
        // The last triangle has legs only 1e-5 long, to test that a very small polygon is still
        // found by the grid lookup.
        double polys[][][] = {
            {{1.0, 1.0}, {2, 2.0}, {2.0, 1.0}},
            {{3.0, 3.0}, {4, 3.0}, {4.0, 4.0}, {3, 4.0}},
            {{5.02, 0.0}, {5.04, 0.01}, {5.03, 0.02}, {5.01, 0.02}, {5.0, 0.01}},
            {{0.5, 3.0}, {0.5, 3.00001}, {0.50001, 3.0}},};

        PolygonGridLookup lookup = new PolygonGridLookup(polys, 20, 20);
        // Prints the per-cell counts, one line per second index; nothing is asserted on them.
        int[][] c = lookup.getPolysInGridCount();
        for (int j = 0; j < c[0].length; j++) {
            for (int i = 0; i < c.length; i++) {
                System.out.print(c[i][j] + " ");
            }
            System.out.println();
        }

        // (1.8, 1.2) lies inside the first triangle, since its y lies between 1 and its x.
        assertEquals(0, lookup.getPolygonAtPoint(1.8, 1.2));

        // The point is 1e-8 inside the tiny triangle's corner at (0.5, 3.0); both methods must
        // give index 3.
        assertEquals(3, lookup.getPolygonAtPointBruteForce(0.50000001, 3.00000001));
        assertEquals(3, lookup.getPolygonAtPoint(0.50000001, 3.00000001));
    }

    /**
     * Test method for creating a lookup with many random polygons and do a fast
     * test.
     */
    public void testPolygonGridLookupRandom() {
        String tmpPath = System.getProperty("java.io.tmpdir");

        int nPolys = 500;
        double fracD = 0.4;
        double minX = 0;
        double maxX = 100;
        double minY = 0;
        double maxY = 1e6;

        // make random polygons
        Random randGen = new Random();
        // polysOut flattens each triangle to one row: x values in columns 0-2, y values in columns
        // 3-5.
        double polys[][][] = new double[nPolys][3][2];
        double[][] polysOut = new double[nPolys][2 * 3];

        // randGen has no seed, so each run uses different polygons.
        for (int i = 0; i < nPolys; i++) {
            int k = 0;
            // make a random point as a base point for the current polygon
            double xc = minX + (randGen.nextDouble()) * (maxX - minX);
            double yc = minY + (randGen.nextDouble()) * (maxY - minY);
            // add a corner as a distance close to the base point
            for (int j = 0; j < 3; j++) {
                // Corners lie up to 40 in x and 400000 in y beyond the base point, so triangles
                // may overlap or pass maxX and maxY.
                polys[i][j][0] = xc + fracD * (randGen.nextDouble()) * (maxX - minX);
                polys[i][j][1] = yc + fracD * (randGen.nextDouble()) * (maxY - minY);
                polysOut[i][k] = polys[i][j][0];
                polysOut[i][3 + k] = polys[i][j][1];
                k++;
            }
        }
        BinaryMatrixFile.mustWrite(tmpPath + "/polyLookup/polys.bin", polysOut, false);

        PolygonGridLookup lookup = new PolygonGridLookup(polys, 200, 200);

        // build grids
        int nX = 500;
        int nY = 500;
        double dX = (maxX - minX) / (nX - 1);
        double dY = (maxY - minY) / (nY - 1);

        long t0;
        // Row 0 holds the x values and column 0 the y values, both from index 1 on; cell
        // [i+1][j+1] holds the polygon index there.
        double gridOptim[][] = new double[nY + 1][nX + 1];
        double gridBrute[][] = new double[nY + 1][nX + 1];

        // do a brute force polygon detection
        t0 = System.currentTimeMillis();
        for (int i = 0; i < nY; i++) {
            double y = minY + i * dY;
            gridBrute[i + 1][0] = y;
            for (int j = 0; j < nX; j++) {
                double x = minX + j * dX;
                gridBrute[0][j + 1] = x;
                gridBrute[i + 1][j + 1] = lookup.getPolygonAtPointBruteForce(x, y);
            }
        }
        System.out.println("Brute Force = " + (System.currentTimeMillis() - t0) + " ms");

        // do an optimised selected polygon detection
        t0 = System.currentTimeMillis();
        for (int i = 0; i < nY; i++) {
            double y = minY + i * dY;
            gridOptim[i + 1][0] = y;
            for (int j = 0; j < nX; j++) {
                double x = minX + j * dX;
                gridOptim[0][j + 1] = x;
                gridOptim[i + 1][j + 1] = lookup.getPolygonAtPoint(x, y);
            }
        }
        System.out.println("Optimised = " + (System.currentTimeMillis() - t0) + " ms");

        for (int i = 0; i < nY; i++) {
            for (int j = 0; j < nX; j++) {
                // Exact equality, so wherever triangles overlap the grid lookup must return the
                // same index as the brute-force search.
                assertEquals(gridBrute[i + 1][j + 1], gridOptim[i + 1][j + 1]);
            }
        }

        // write the results
        BinaryMatrixFile.mustWrite(tmpPath + "/polyLookup/gridBrute.bin", gridBrute, false);
        BinaryMatrixFile.mustWrite(tmpPath + "/polyLookup/gridOptim.bin", gridOptim, false);
    }
}
