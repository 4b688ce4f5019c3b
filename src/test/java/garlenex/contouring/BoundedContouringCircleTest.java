package garlenex.contouring;

import junit.framework.TestCase;

/**
 * Contours of f = sqrt(x^2+y^2) on [-1,1]^2, whose level sets are circles of radius f, within a
 * quadrilateral whose nearest side lies 1.08/sqrt(3.28) = 0.5963 from the centre. The last closed
 * contour searched for from the centre is the circle touching that side; the first open one runs
 * from the search line both ways round until it meets that side.
 */
public class BoundedContouringCircleTest extends TestCase {
    static final int N = 101;
    static final double[] BX = {-0.5, 0.83, 0.83, -0.7}, BY = {-0.9, -0.9, 0.9, 0.9};
    double[][] f = new double[N][N];
    ContourCollector contours = new ContourCollector();

    @Override
    protected void setUp() {
        double d = 2 / (N - 1d);
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                f[i][j] = Math.hypot(-1 + j * d, -1 + i * d);
            }
        }
    }

    public void testBoundedContouringOnCircle() {
        BoundedContouring cntr = new BoundedContouring(contours, -1, 1, N, -1, 1, N, f, BX, BY);
        double[] lcfs = cntr.getLastClosedContour(false, 40, 1e-6);
        cntr.traceFirstOpenContourComplete();
        checkContours(lcfs);
    }

    public void testBoundedContouringScilabOnCircle() {
        BoundedContouringScilab cntr = new BoundedContouringScilab(contours, -1, 1, N, -1, 1, N, f, BX, BY);
        double[] lcfs = cntr.getLastClosedContour(false, 40, 1e-6);
        cntr.traceFirstOpenContourComplete();
        checkContours(lcfs);
    }

    public void testBoundedContouringScilabSearchOnGridNode() {
        // f = distance from (0.1, -0.05) on an 81 x 97 grid over [-1, 1] x [-1.2, 1.2]: the search
        // line lands on grid nodes, and the last closed contour is the circle touching the
        // boundary's right side, r = 0.6.
        double[][] g = new double[97][81];
        for (int i = 0; i < 97; i++) {
            for (int j = 0; j < 81; j++) {
                g[i][j] = Math.hypot(-1 + j * 0.025 - 0.1, -1.2 + i * 0.025 + 0.05);
            }
        }
        BoundedContouringScilab cntr = new BoundedContouringScilab(contours, -1, 1, 81, -1.2, 1.2, 97, g,
                new double[] {-0.5, 0.75, 0.75, -0.5}, new double[] {-0.8, -0.8, 0.6, 0.6});
        assertEquals(0.6, cntr.getLastClosedContour(false, 40, 1e-6)[0], 1e-5);
    }

    public void testSearchThrowingLeavesContouringWorking() {
        // A ridge at x = 0.3 running up from y = -0.1 across the search line at y = 0.01: the
        // first bisection's closed contour goes round it and crosses the line three times, and
        // the search throws. Contouring that follows must still reach the collector.
        double d = 2 / (N - 1d);
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                f[i][j] += Math.exp(-Math.pow(-1 + j * d - 0.3, 2) / 0.005) / (1 + Math.exp(-(-0.9 + i * d) / 0.03));
            }
        }
        BoundedContouring b = new BoundedContouring(contours, -1, 1, N, -1, 1, N, f, BX, BY);
        BoundedContouringScilab s = new BoundedContouringScilab(contours, -1, 1, N, -1, 1, N, f, BX, BY);
        Runnable[] searches = {() -> b.getLastClosedContour(0, 0.01, 40, 1e-6, false),
                () -> s.getLastClosedContour(0, 0.01, 40, 1e-6, false)};
        Runnable[] contourings = {() -> b.getAllGridContours(new double[] {0.5}),
                () -> s.getAllGridContours(new double[] {0.5})};
        for (int k = 0; k < 2; k++) {
            try {
                searches[k].run();
                fail("no closed contour beside the search start was found");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("hit the line 2 times"));
            }
            contours.clear();
            contourings[k].run();
            assertEquals(1, contours.getNContoursClosed());
        }
    }

    private void checkContours(double[] lcfs) {
        assertEquals(1.08 / Math.sqrt(3.28), lcfs[0], 1e-4);
        assertTrue(lcfs[1] > lcfs[0]);
        // The closed contour, then the open one traced each way up to the boundary
        assertEquals(1, contours.getNContoursClosed());
        assertEquals(3, contours.getNContoursTotal());
        for (ContourCollector.Contour c : contours.getContours()) {
            assertTrue(c.x.length > 10);
            for (int k = 0; k < c.x.length; k++) {
                assertEquals(c.value, Math.hypot(c.x[k], c.y[k]), 1e-3);
                assertTrue("outside the boundary: " + c.x[k] + "," + c.y[k], insideBy(c.x[k], c.y[k]) > -1e-9);
            }
            int last = c.x.length - 1;
            if (c.isClosed()) {
                assertEquals(c.x[0], c.x[last], 0);
                assertEquals(c.y[0], c.y[last], 0);
            } else {
                assertEquals(0, insideBy(c.x[last], c.y[last]), 1e-9);
            }
        }
    }

    /** Distance inside the (convex, anticlockwise) boundary; negative outside. */
    private static double insideBy(double x, double y) {
        double min = Double.POSITIVE_INFINITY;
        for (int k = 0; k < BX.length; k++) {
            double ex = BX[(k + 1) % BX.length] - BX[k], ey = BY[(k + 1) % BY.length] - BY[k];
            min = Math.min(min, (ex * (y - BY[k]) - ey * (x - BX[k])) / Math.hypot(ex, ey));
        }
        return min;
    }
}
