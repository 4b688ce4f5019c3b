package garlenex;

import garlenex.exceptions.NotImplementedException;

/**
 * Returns the grid value at the node nearest to (x, y), chosen per axis, on a uniformly spaced
 * grid. Points outside the closed range give extrapValue, and the derivative forms throw
 * NotImplementedException.
 */
public class NearestNeighbourInterpolation2D implements Interpolation2D {

    double xp[];
    double yp[];
    double[][] fp;
    int numx;
    int numy;
    double minx;
    double maxx;
    double miny;
    double maxy;
    double dx;
    double dy;
    double dxdy;
    double extrapValue = Double.NaN;

    public NearestNeighbourInterpolation2D(final double xi[], final double yi[], final double[][] f) {
        this(xi, yi, f, Double.NaN);
    }

    public NearestNeighbourInterpolation2D(final double xi[], final double yi[], final double[][] f, final double extrapValue) {

        // initialise the class
        this.dx = xi[1] - xi[0];
        this.dy = yi[1] - yi[0];
        double EPS = 1.e-6;
        // Every step must match the first within a relative 1e-6, because eval finds the cell by
        // the uniform spacing formula.
        for (int i = 1; i < xi.length; i++) {
            double ratioX = (xi[i] - xi[i - 1]) / dx;
            if (dx <= 0 || ratioX > 1 + EPS || ratioX < 1 - EPS) {
                throw new RuntimeException("Interpolation grid in 2d must be monotonically increasing and uniformly spaced.");
            }
        }
        for (int i = 1; i < yi.length; i++) {
            double ratioY = (yi[i] - yi[i - 1]) / dy;
            if (dy <= 0 || ratioY > 1 + EPS || ratioY < 1 - EPS) {
                throw new RuntimeException("Interpolation grid in 2d must be monotonically increasing and uniformly spaced.");
            }
        }
        // Stored, not copied: later writes by the caller change the results.
        this.xp = xi;
        this.yp = yi;
        this.fp = f;
        this.numx = xi.length;
        this.numy = yi.length;
        this.minx = xi[0];
        this.maxx = xi[numx - 1];
        this.miny = yi[0];
        this.maxy = yi[numy - 1];
        this.dxdy = dx * dy;
        this.extrapValue = extrapValue;
    }

    public void setF(double[][] f) {
        // Dimensions are not checked; f must be [numx][numy].
        this.fp = f;
    }

    /**
     * Sets the value of the grid f(xp,yp) using lists of neighbouring values
     * xList,yList,fList. The grid points where no values are found in the list
     * are replaced by the value replacementValue.
     *
     * @param xList the List of x coordinates
     * @param yList the List of y coordinates
     * @param fList the List of values
     * @param replacementValue value to use in case no grid point is close enough to any value in the lists (use a very large value to detect failures)
     * @param epsilon tolerance to match two grid points
     */
    public void setFByList(double[] xList, double[] yList, double[] fList, double replacementValue, double epsilon) {
        setF(makeGridFromList(xp, yp, xList, yList, fList, replacementValue, epsilon));
    }

    /**
     * Makes grid of values f(x[i],y[j]) using lists of neighbouring values
     * xList,yList,fList. The grid points where no values are found in the list
     * are replaced by the value replacementValue.
     *
     * @param x the vector of X values of the grid
     * @param y the vector of Y values of the grid
     * @param xList the List of x coordinates (dimension = n)
     * @param yList the List of y coordinates (dimension = n)
     * @param fList the List of values (dimension = n)
     * @param replacementValue value to use in case no grid point is close enough to any value in the lists (use a very large value to detect failures)
     * @param epsilon tolerance to match two grid points
     *
     * @return a vector of dimension (x.length,y.length)
     */
    public static double[][] makeGridFromList(double[] x, double[] y, double[] xList, double[] yList, double[] fList, double replacementValue, double epsilon) {
        // For each node the first list entry strictly within epsilon on both axes wins. yList and
        // fList must be at least as long as xList.
        double fmatrix[][] = new double[x.length][y.length];

        // Fill in all the possible values with the value
        double[] allX = new double[x.length * y.length];
        double[] allY = new double[x.length * y.length];
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < y.length; j++) {
                int index = i * y.length + j;
                allX[index] = x[i];
                allY[index] = y[j];
                boolean foundGridPoint = false;
                for (int k = 0; k < xList.length; k++) {
                    if (Math.abs(xList[k] - x[i]) < epsilon && Math.abs(yList[k] - y[j]) < epsilon) {
                        fmatrix[i][j] = fList[k];
                        foundGridPoint = true;
                        break;
                    }
                }
                if (!foundGridPoint) {
                    fmatrix[i][j] = replacementValue;
                }
            }
        }

        return fmatrix;
    }

    /**
     * Calculates the interpolated values of the array f contained in this class
     * interpolated at the (X,Y) pairs of the arrays x[i]-y[i]. In other words
     * {@link #eval(double, double) eval(x[0],y[0])} is placed into the first
     * element of the return array, {@link #eval(double, double) eval(x[1],y[1])}
     * into the second and so on.
     *
     * @param x values in x for F(x).
     * @param y values in y for F(y).
     * @return The interpolated values of F
     */
    @Override
    public double[] eval(double x[], double y[]) {
        double ret[] = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            ret[i] = eval(x[i], y[i]);
        }
        return (ret);
    }

    /**
     * Calculates the interpolated values of the array f contained in this class
     * interpolated at the (X,Y) combinations defined in the vectors xKnots and
     * yKnots. In other words for each x from the array x, each y from the array
     * y will be interpolated.
     *
     */
    public double[][] evalGrid(double xKnots[], double yKnots[]) {
        double[][] ret = new double[xKnots.length][yKnots.length];
        for (int i = 0; i < ret.length; i++) {
            for (int j = 0; j < ret[0].length; j++) {
                ret[i][j] = eval(xKnots[i], yKnots[j]);
            }
        }

        return (ret);
    }

    @Override
    public double eval(double x, double y, double[] der) {
        throw new NotImplementedException();
    }

    @Override
    public double[] eval(double[] x, double[] y, double[][] der) {
        throw new NotImplementedException();
    }

    /**
     * Calculates the interpolated value of the array F contained in this class
     * interpolated at the (X,Y) combinations defined by the parameters x,y.
     *
     * @param x the x value
     * @param y the y value
     */
    @Override
    public double eval(double x, double y) {
        if (x < minx || y < miny || x > maxx || y > maxy) {
            return extrapValue;
        }

        // Example: x running 0 to 4 in 5 points and x = 2.5 give ix = 2.
        int ix = (int) ((numx - 1) * (x - minx) / (maxx - minx));
        int iy = (int) ((numy - 1) * (y - miny) / (maxy - miny));

        // exceptional extra case
        if (x == maxx) {
            // At x = maxx the index would be numx - 1 with no right neighbour. Stepping back still
            // lets the nearest test pick the last node.
            ix = ix - 1;
        }
        if (y == maxy) {
            iy = iy - 1;
        }

        //
        // Find the nearest neighbour
        //
        int ixNearest = Math.abs(x - xp[ix]) < Math.abs(x - xp[ix + 1]) ? ix : ix + 1;
        int iyNearest = Math.abs(y - yp[iy]) < Math.abs(y - yp[iy + 1]) ? iy : iy + 1;

        return fp[ixNearest][iyNearest];
    }

    /**
     * Return the array of x values, of dimension nx.
     *
     * @return the array of x values, of dimension nx.
     */
    public double[] getxp() {
        return xp;
    }

    /**
     * Return the array of y values, of dimension ny.
     *
     * @return the array of y values, of dimension ny.
     */
    public double[] getyp() {
        return yp;
    }

    /**
     * Return the raw data of the function that will be interpolated.
     *
     * @return array of dimension [nx][ny]
     */
    public double[][] getfp() {
        return fp;
    }
}
