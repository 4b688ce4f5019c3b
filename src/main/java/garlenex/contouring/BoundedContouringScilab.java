package garlenex.contouring;

import garlenex.Algorithms;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Extension of contouring routines that don't trace contours beyond specified boundary
 */
public class BoundedContouringScilab extends ContouringTriangularScilab {
    private double x0, x1, y0, y1, dx, dy;
    private double fFOC = Double.NaN;
    private int[] FOCStartGridPoint=null;

    private double boundaryCache[][];

    // Handler for the boundary
    public OptimisedBoundaryHandler boundary;
    private BoundaryCheckCallback boundCheckCallback;

    /**
     * Same setup as BoundedContouring: the base class gets null callbacks and the boundary wrapper
     * forwards to the given ones.
     */
    public BoundedContouringScilab(ContourCallback callbacks, double x0, double x1, int nx,
                                   double y0, double y1, int ny, double f[], double[] xb, double[] yb) {
        super(null, x0, x1, nx, y0, y1, ny, f);

        this.x0 = x0;
        this.x1 = x1;
        this.y0 = y0;
        this.y1 = y1;
        // Grid spacing from the end points, e.g. x0=0, x1=1, nx=11 gives dx=0.1.
        dx = (x1 - x0) / (nx - 1d);
        dy = (y1 - y0) / (ny - 1d);

        boundary = new OptimisedBoundaryHandler(xb, yb, x0, x1, nx, y0, y1, ny);
        boundCheckCallback = new BoundaryCheckCallback(callbacks, boundary);
        super.setCallbacks(boundCheckCallback);
    }

    public BoundedContouringScilab(ContourCallback callbacks, double x0, double x1, int nx,
                              double y0, double y1, int ny, double f[][], double[] xb, double[] yb) {
        super(null, x0, x1, nx, y0, y1, ny, f);

        this.x0 = x0;
        this.x1 = x1;
        this.y0 = y0;
        this.y1 = y1;
        dx = (x1 - x0) / (nx - 1d);
        dy = (y1 - y0) / (ny - 1d);

        boundary = new OptimisedBoundaryHandler(xb, yb, x0, x1, nx, y0, y1, ny);
        boundCheckCallback = new BoundaryCheckCallback(callbacks, boundary);
        super.setCallbacks(boundCheckCallback);
    }

    /**
     * Contour all given function values on the grid
     */
    public final void getAllGridContours(double f[]) {
        // abortOnBoundary is not set here, so whatever mode is current applies to every value.
        for (int i = 0; i < f.length; i++) {
            clearFlags();
            getGridBoundaryContours(f[i]);
            getGridRemainingContours(f[i]);
        }
    }

    /**
     * Set the callback that is wrapped by the boundary check
     */
    @Override
    public final void setCallbacks(ContourCallback callbacks) {
        // Only the wrapped callback is swapped; replacing the wrapper itself would bypass the
        // boundary checks.
        boundCheckCallback.innerCallback = callbacks;
    }

    /**
     * Trace any contours on the grid that run into a boundary
     */
    public void getGridBoundaryContours(double Cont) {
        super.getBoundaryContours(Cont);
    }


    public void getGridRemainingContours(double Cont) {
        super.getRemainingContours(Cont);
    }
    @Override
    public void getBoundaryContours(double Cont) {
        throw new RuntimeException("Not yet implemented.");
    }

    public double[] splitBX, splitBY;

    /**
     * Builds boundaryCache: for each boundary segment, its start point and every hit with a
     * grid-cell connection, ordered by distance from the segment start, with the first point
     * repeated at the end.
     */
    public void splitBoundary() {
        Vector<double[]> allPoints = new Vector<double[]>();

        double[] bx = boundary.getBoundX();
        double[] by = boundary.getBoundY();

        for (int k = 0; k < bx.length - 1; k++) {
            // Grid box enclosing this boundary segment
            int[] box = boundary.getBoxEnclosing(bx[k], by[k], bx[k + 1], by[k + 1]);

            int i0 = box[0];
            int i1 = box[1];
            int j0 = box[2];
            int j1 = box[3];

            Vector<double[]> points = new Vector<double[]>();
            // Each entry holds x, y, squared distance, row, column and four interpolation
            // coefficients.
            double hitCoord[] = new double[9];  // x,y,l^2,i,j,cr,ci,cd,cu

            // Get grid square of start point
            int i, j;
            // Cell of the segment start, truncated towards x0/y0.
            i = (int) ((by[k] - y0) / dy);
            j = (int) ((bx[k] - x0) / dx);

            double fdy, fdx;
            double[] cf;

            // Offsets within the cell, in [0,1) for points inside the grid.
            fdy = (by[k] - (y0 + i * dy)) / dy;
            fdx = (bx[k] - (x0 + j * dx)) / dx;

            cf = getInterpolationCoefficients(fdx, fdy);
            // Distance 0 makes the start point sort first.
            points.add(new double[]{bx[k], by[k], 0, i, j, cf[0], cf[1], cf[2], cf[3]});

            double gridX0, gridY0, gridX1, gridY1, gridXC, gridYC;

            // Sweep over all grid cells:
            for (i = 0; i <= ny; i++) {
                gridY0 = y0 + i * dy;
                gridY1 = gridY0 + dy;
                gridYC = gridY0 + dy / 2;
                for (j = 0; j <= nx; j++) {
                    gridX0 = x0 + j * dx;
                    gridX1 = gridX0 + dx;
                    gridXC = gridX0 + dx / 2;

                    // Cell corners and centre, ordered along the cell connections
                    double[] sx = new double[]{
                            gridX0, gridX1, gridXC,
                            gridX0, gridX0, gridXC, gridX1};
                    double[] sy = new double[]{
                            gridY0, gridY0, gridYC,
                            gridY1, gridY0, gridYC, gridY1};

                    // Check each of the connections to see if it
                    // intersects the boundary segment.
                    for (int c = 0; c < 6; c++) {
                        // Connection c runs from point c to c+1: bottom edge, lower right to
                        // centre, centre to upper left, left edge, lower left to centre, centre to
                        // upper right. Top and right edges are tested as bottom and left edges of
                        // the neighbouring cells.
                        if (Algorithms.intersectionTwoLineSegments2D(sx[c], sy[c], sx[c + 1], sy[c + 1],
                                bx[k], by[k], bx[k + 1], by[k + 1],
                                hitCoord)) {
                            // Intersection. Calculate distance after store x,y,i,j

                            // Find distance from start X, Y
                            double lx, ly;
                            lx = hitCoord[0] - bx[k];
                            ly = hitCoord[1] - by[k];
                            // Squared distance is enough for ordering and avoids a square root.
                            hitCoord[2] = lx * lx + ly * ly;

                            hitCoord[3] = i;
                            hitCoord[4] = j;

                            cf = getInterpolationCoefficients((hitCoord[0] - gridX0) / dx, (hitCoord[1] - gridY0) / dy);
                            System.arraycopy(cf, 0, hitCoord, 5, 4);

                            // hitCoord is reused for every hit; without the clone all entries
                            // would share one array.
                            points.add(hitCoord.clone());
                        }
                    }

                }
            }

            // Sort on distance from start point:
            class PtCompare implements Comparator<double[]> {
                @Override
                public int compare(double[] o1, double[] o2) {
                    // signum keeps small differences from truncating to 0, e.g. 0.3-0.1=0.2 would
                    // cast to 0 but gives 1 here.
                    return (int) Math.signum(o1[2] - o2[2]);
                }
            }

            // Collections.sort is stable, so equal distances keep sweep order.
            Collections.sort(points, new PtCompare());

            allPoints.addAll(points);
        }
        // Closes the loop by repeating the first point; with fewer than two boundary points
        // allPoints is empty and get(0) throws.
        allPoints.add(allPoints.get(0).clone());

        // Send collected data to function caches:
        boundaryCache = new double[allPoints.size()][];
        for (int i = 0; i < allPoints.size(); i++) {
            boundaryCache[i] = allPoints.get(i);
        }
    }

    @Override
    public void getRemainingContours(double Cont) {
        throw new RuntimeException("Not yet implemented");
    }

    /**
     * Find LCFS, searching from the grid min/max.  Calls the single-line version hence has the same arguments and return value.
     */
    public double[] getLastClosedContour(boolean fromGridMax, int nBisects, double targetDf) {
        return getLastClosedContour(fromGridMax, nBisects, targetDf, false);
    }

    /**
     * Find LCFS, searching from the grid min/max.  Calls the single-line version hence has the same arguments and return value.
     */
    public double[] getLastClosedContour(boolean fromGridMax, int nBisects, double targetDf, boolean passDownAttempts) {
        double gridMin=Double.POSITIVE_INFINITY,
                gridMax=Double.NEGATIVE_INFINITY;

        int minI=0, minJ=0, maxI=0, maxJ=0; // Indices of min/max in grid
        for(int i=0;i<ny;i++) {
            for(int j=0;j<nx;j++) {

                // f is row-major: value at row i, column j sits at i*nx+j.
                if(f[i*nx+j]>gridMax) {
                    gridMax=f[i*nx+j];
                    maxI=i;
                    maxJ=j;
                }
                if(f[i*nx+j]<gridMin) {
                    gridMin=f[i*nx+j];
                    minI=i;
                    minJ=j;
                }
            }
        }
        double slX0, slY0;

        if(fromGridMax) {
            slX0=x[maxJ];
            slY0=y[maxI];
        } else {
            slX0=x[minJ];
            slY0=y[minI];
        }
        return getLastClosedContour(slX0, slY0, nBisects, targetDf, passDownAttempts);
    }





    /**
     * Find the last-closed flux surface on searching inwards between start position and the boundary at constant-Y.
     * The boundary must be hit for this function to work.
     * It assumes a 1st open contour exists in this range.  If one doesnt, it
     * does a number of bisects in l, but won't find one.
     * @param slX0 Start x of the search line
     * @param slY0 Start y of the search line
     * @param nBisects Number of bisections in l
     * @param targetDf Target difference between last closed and first open contour values
     * @param passDownAttempts Pass the attempted contours to the inner callback
     * @return {last closed contour value, first open contour value}
     */

    public double[] getLastClosedContour(double slX0, double slY0, int nBisects, double targetDf, boolean passDownAttempts) {

        double fLastClosedContour = Double.NaN;
        double fFirstOpenContour = Double.NaN;

        double hitCoord[] = new double[2];
        // The search line runs at constant y from the start point to the right grid edge; hitCoord
        // receives the first boundary point on it.
        if(!boundary.isCrossing(slX0, slY0, x[nx-1], slY0, hitCoord))
            throw new RuntimeException("No boundary found between start point and right grid edge!!");

        double slX1 = hitCoord[0];
        double slY1 = hitCoord[1];

        // Squared tolerance of 1e-24 rejects a hit whose y differs from the start by more than
        // 1e-12.
        if((slY1-slY0)*(slY1-slY0)>1e-24)
            throw new RuntimeException("sanity check failed: Search line should be at const Y. Y0 = "+slY0+", Y1 = "+slY1 );

        // Save search line to boundCheckCallback, so it knows when we cross it:
        boundCheckCallback.searchLine = new double[][]{{slX0,slX1},{slY0,slY1}};


        // Disable the inner callback during the search, unless passing down attempts:
        ContourCallback storedCallback = boundCheckCallback.innerCallback;
        // With no inner callback the wrapper returns true for every point, so attempts are traced
        // silently.
        if(!passDownAttempts) {
            boundCheckCallback.innerCallback = null;
        }

        // Similarly, turn on abort: Abort tracing anything that hits a boundary.
        boolean storedAbort = boundCheckCallback.abortOnBoundary;
        boundCheckCallback.abortOnBoundary = true;
        try {
            // Convert start coordinate into i index
            double curY, curX;
            int i, j;
            double jp, l0, l1, l,
                    curF;


            curY = slY0;
            i = (int)((curY - y[0]) / dy);
            // l is the fraction along the search line, 0 at the start and 1 at the boundary hit.
            // Closed contours raise l0, open ones lower l1.
            l0 = 0; l1 = 1;
            int jLCC = 0;
            int ret;
            for(int k=0; k<nBisects; k++) {
                l = l0 + (l1-l0)/2;
                curX = slX0 + l*(slX1-slX0);

                j = (int)((curX - x[0]) / dx);
                // E.g. x[0]=0, dx=0.1, curX=0.37 gives j=3, jp=0.7.
                jp = (curX-x[0] - j*dx)/dx; // jp in range [0,1)

                // Reads column j+1 of the same row, so j must stay below nx-1.
                curF = (1-jp)*f[i*nx+j] + jp*f[i*nx+(j+1)]; // linear interpolation in x

                // Contour:
                boundCheckCallback.sliCount = 0;
                // Flags from the previous attempt would otherwise stop this trace at cells already
                // visited.
                clearFlags();

                // Contour starting from the square at the current grid point
                ret = contourFromSquare(j+1, i, j, i,
                        true,
                        curF);
                // After this adjustment a closed contour must cross the search line an odd number of
                // times, so that exactly one end of the line lies inside it; an even count is fatal
                // below.
                if(boundCheckCallback.sliCount>=2) {
                    boundCheckCallback.sliCount--;
                }


                // Any return other than 0, including a boundary abort, counts as open.
                if(ret==0) { // Contour closed successfully
                    // Closed contour:
                    if(! ISODD(boundCheckCallback.sliCount)) {
                        System.err.println("Search line: (" + slX0 + "," + slY0 + ")-(" + slX1 + "," + slY1 + ")");
                        throw new RuntimeException("Fatal: Found a closed surface (f=" + curF + ") that doesn't enclose the " +
                                "search line ends - it hit the line " + boundCheckCallback.sliCount + " times. Don't know where to go next!!");
                    }
                    l0 = l;
                    fLastClosedContour = curF;
                    jLCC = j;
                }
                else {

                    l1 = l;
                    fFirstOpenContour = curF;


                    FOCStartGridPoint = new int[]{i, j};
                }

                // Stops once both values exist and differ by less than |targetDf|; otherwise all
                // nBisects run and a value never found stays NaN.
                if(!Double.isNaN(fLastClosedContour) && !Double.isNaN(fFirstOpenContour)) {
                    double df = fLastClosedContour - fFirstOpenContour;
                    if(df*df<targetDf*targetDf) break;
                }
            }


            // Restore callback:
            boundCheckCallback.innerCallback = storedCallback;


            // Retraced with the inner callback restored and abort still on, so the listener sees only
            // the final closed contour.
            if(!Double.isNaN(fLastClosedContour) && storedCallback!=null) {
                // Retrace the last closed contour only if something is listening.
                boundCheckCallback.sliCount=0;
                clearFlags();
                contourFromSquare(jLCC+1, i, jLCC, i,
                        true,
                        fLastClosedContour);
            }

            // NaN if no open contour was found, which makes traceFirstOpenContourComplete throw.
            fFOC = fFirstOpenContour;

            return new double[]{fLastClosedContour, fFirstOpenContour};
        } finally {
            // Restore callback, boundary abort and search line also when the search throws, so
            // later contouring still reaches the callback.
            boundCheckCallback.innerCallback = storedCallback;
            boundCheckCallback.abortOnBoundary = storedAbort;
            boundCheckCallback.searchLine = null;
        }
    }

    /**
     * Call after getLastClosedContour(). Traces the first open contour from
     * both sides of its start grid point.
     */
    public void traceFirstOpenContourComplete() {

        if(Double.isNaN(fFOC))
            throw new RuntimeException("No first open contour found, have you run getLastClosedContour()??");

        // abortOnBoundary stays true afterwards; each trace stops at its first boundary hit.
        boundCheckCallback.abortOnBoundary = true;

        int i = FOCStartGridPoint[0],
                j = FOCStartGridPoint[1];

        int ret;
        // The two calls swap the start and end squares, tracing the open contour in both
        // directions from its start.
        clearFlags();
        ret = contourFromSquare(j+1, i, j, i,
                true,
                fFOC);

        clearFlags();
        ret = contourFromSquare(j, i, j+1, i,
                true,
                fFOC);

    }

}
