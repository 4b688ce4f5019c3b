package garlenex.contouring;

/**
 * Extension of contouring routines that don't trace contours beyond specified boundary
 */
public class BoundedContouring extends Contouring {
    private double x0, x1, y0, y1, dx, dy;
     private double fFOC = Double.NaN;
    private int[] FOCStartGridPoint=null;

    private double boundaryCache[][];
    
    // Handler for the boundary
    public OptimisedBoundaryHandler boundary;
    private BoundaryCheckCallback boundCheckCallback;
    
    /**
     * A NaN on either side counts as no sign change, so cells touching NaN values never report a
     * crossing; zero counts as non-negative.
     */
    protected final boolean NOT_SAME_SIGN(double v1, double v2) {
        if (Double.isNaN(v1) || Double.isNaN(v2)) {
            return false;
        }
        return ((v1 >= 0.0) ? (v2 < 0.0) : (v2 >= 0.0));
    }
    
    protected final boolean ISODD(int i) {
        if (i % 2 != 0) {
            return true;
        } else {
            return false;
        }
    }

    public BoundedContouring(ContourCallback callbacks, double x0, double x1, int nx,
            double y0, double y1, int ny, GridFunction f, double[] xb, double[] yb) {
        // The base class gets null callbacks; initBounded installs the boundary-checking wrapper,
        // which forwards to the given callbacks.
        super(null, x0, x1, nx, y0, y1, ny, f);
        initBounded(callbacks, x0, x1, nx, y0, y1, ny, xb, yb);
    }

    public BoundedContouring(ContourCallback callbacks, double x0, double x1, int nx,
            double y0, double y1, int ny, double f[], double[] xb, double[] yb) {
        super(null, x0, x1, nx, y0, y1, ny, f);
        initBounded(callbacks, x0, x1, nx, y0, y1, ny, xb, yb);
    }

    public BoundedContouring(ContourCallback callbacks, double x0, double x1, int nx,
            double y0, double y1, int ny, double f[][], double[] xb, double[] yb) {
        super(null, x0, x1, nx, y0, y1, ny, f);
        initBounded(callbacks, x0, x1, nx, y0, y1, ny, xb, yb);
    }

    public void initBounded(ContourCallback callbacks, double x0, double x1, int nx,
            double y0, double y1, int ny, double[] xb, double[] yb) {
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
    
    /**
     * Contour all given function values on the grid, ending contours at
     * boundary crossings rather than aborting.
     */
    public final void getAllGridContours(double f[]) {
        // Boundary crossings end the current contour and tracing goes on.
        boundCheckCallback.abortOnBoundary = false;
        for (int i = 0; i < f.length; i++) {
            // Flags are cleared per value so cells marked while tracing one value don't block the
            // next.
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

    public void splitBoundary() {
        throw new RuntimeException("Needs replacing with square grid version");
    }
    
    public double[] splitBX, splitBY;
   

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
        // Strict comparisons keep the first extreme found in row order; NaN values never compare,
        // so they are ignored, and an all-NaN grid leaves index 0,0.
        double gridMin=Double.POSITIVE_INFINITY,
                gridMax=Double.NEGATIVE_INFINITY;
        
        int minI=0, minJ=0, maxI=0, maxJ=0; // Indices of min/max in grid
        for(int i=0;i<ny;i++) {
            for(int j=0;j<nx;j++) {
                
                if(FVAL(j,i)>gridMax) {
                    gridMax=FVAL(j,i);
                    maxI=i; 
                    maxJ=j;
                }
                 if(FVAL(j,i)<gridMin) {
                    gridMin=FVAL(j,i);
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
            // Row of the search line, truncated towards x[0]/y[0].
            i = (int)((curY - y[0]) / dy);
            // l is the fraction along the search line, 0 at the start and 1 at the boundary hit.
            // Closed contours raise l0, open ones lower l1.
            l0 = 0; l1 = 1;
            int jLCC = 0;
            int ret;
            for(int k=0; k<nBisects; k++) {
               // Midpoint of the bracket, e.g. l0=0.5, l1=1 gives l=0.75.
               l = l0 + (l1-l0)/2;
               curX = slX0 + l*(slX1-slX0);
           
               j = (int)((curX - x[0]) / dx);
               // E.g. x[0]=0, dx=0.1, curX=0.37 gives j=3, jp=0.7.
               jp = (curX-x[0] - j*dx)/dx; // jp in range [0,1)
           
               curF = (1-jp)*FVAL(j, i) + jp*FVAL(j+1, i); // linear interpolation in x
           
               // Contour:
               boundCheckCallback.sliCount = 0;
               // Flags from the previous attempt would otherwise stop this trace at cells already
               // visited.
               clearFlags();
           
            ret = contourFromEdge(j, i-1, 2 /* approaching X=x0, search from bottom of grid point */, curF);
            // After this adjustment a closed contour must cross the search line an odd number of
            // times, so that exactly one end of the line lies inside it; an even count is fatal below.
            if(boundCheckCallback.sliCount>=2) {
                boundCheckCallback.sliCount--;
            }
           
               // -3: NaN value on the grid, 0: contour reached its start
               if(ret==-3) {
                   System.err.println("Contouring failed in LCFS Finder. Nugdging");
                   // NaN on the grid: widen the bracket by 1% so the next midpoint shifts, e.g. l0=0,
                   // l1=1 becomes 1.01 and the next l is 0.505. l1 may pass the boundary hit.
                   l1 = l1 + 0.01*(l1-l0);
               } else {
                    // Any return other than -3 and 0, including a boundary abort, counts as open.
                    if(ret==0) {
                     // Closed contour:
                        if(! ISODD(boundCheckCallback.sliCount)) {
                            System.err.println("Search line: (" + slX0 + "," + slY0 + ")-(" + slX1 + "," + slY1 + ")");
                            throw new ArithmeticException("Fatal: Found a closed surface (f=" + curF + ") that doesn't enclose the " +
                                    "search line ends - it hit the line " + boundCheckCallback.sliCount + " times. Don't know where to go next!!");
                        }
                        l0 = l;
                        fLastClosedContour = curF;
                       jLCC = j;
                    } else {

                        l1 = l;
                        fFirstOpenContour = curF;
                    
                    
                        // Kept for traceFirstOpenContourComplete.
                        FOCStartGridPoint = new int[]{i, j};
                    }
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
                contourFromEdge(jLCC, i, 0 /* Approach X0 from left*/, fLastClosedContour);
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
        // Traced from both sides of the start point so both parts of the open contour up to the
        // boundary are reported.
        clearFlags();
        ret = contourFromEdge(j, i, 0 /* Approach X0 from left*/, fFOC);

        clearFlags();
        ret = contourFromEdge(j, i-1, 2 /* approaching X=x0, search from bottom of grid point */, fFOC);

    }
    
}
