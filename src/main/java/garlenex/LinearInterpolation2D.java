package garlenex;

import garlenex.exceptions.NotImplementedException;

/**
 * Bilinear interpolation on a uniformly spaced grid, with f indexed [x][y]. Points outside the
 * closed rectangle [minx, maxx] x [miny, maxy] return extrapValue. The derivative forms throw
 * NotImplementedException.
 */
public class LinearInterpolation2D implements Interpolation2D {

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

    public LinearInterpolation2D(final double xi[], final double yi[], final double[][] f) {
        this(xi, yi, f, Double.NaN);
    }

    public LinearInterpolation2D(final double xi[], final double yi[], final double[][] f, final double extrapValue) {

        // initialise the class
        this.dx = xi[1] - xi[0];
        this.dy = yi[1] - yi[0];
        double EPS = 1.e-6;
        // Every step must match the first within a relative 1e-6, because eval finds cells by the
        // uniform spacing formula and divides by a single cell area. Example: dx = 0.5 and a step
        // of 0.5000006 give ratio 1.0000012, which throws.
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
        // The arrays are stored, not copied, so later writes by the caller change the
        // interpolation.
        this.xp = xi;
        this.yp = yi;
        this.fp = f;
        this.numx = xi.length;
        this.numy = yi.length;
        this.minx = xi[0];
        this.maxx = xi[numx - 1];
        this.miny = yi[0];
        this.maxy = yi[numy - 1];
        // One cell area serves every cell because the spacing is uniform.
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
        // Costs x.length * y.length * xList.length comparisons. For each grid node the first list
        // entry strictly within epsilon on both axes wins, and later matches are ignored. yList
        // and fList must be at least as long as xList.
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
        // x and y are paired by index, so y must be at least as long as x.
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
        // The result is [xKnots.length][yKnots.length], one value for every combination.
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

        // Cell index from the uniform spacing formula, not checked against xp. Example: x running
        // 0 to 4 in 5 points and x = 2.5 give ix = 2.
        int ix = (int) ((numx - 1) * (x - minx) / (maxx - minx));
        int iy = (int) ((numy - 1) * (y - miny) / (maxy - miny));

        // exceptional extra case
        if (x == maxx) {
            // At x = maxx the formula gives numx - 1, which has no right neighbour. Stepping back
            // uses the last cell, whose weights still return f at the edge.
            ix = ix - 1;
        }
        if (y == maxy) {
            iy = iy - 1;
        }

        // this is the bilinear interpolation
        return 1. / dxdy * ((fp[ix][iy] * (xp[ix + 1] - x) * (yp[iy + 1] - y))
                + (fp[ix + 1][iy] * (x - xp[ix]) * (yp[iy + 1] - y))
                + (fp[ix + 1][iy + 1] * (x - xp[ix]) * (y - yp[iy]))
                + (fp[ix][iy + 1] * (xp[ix + 1] - x) * (y - yp[iy])));
    }

    /**
     * Calculate the linearly interpolated value at a certain position in (x,y).
     * This interpolation uses x1,y1,x2,y2 and the four corner values in fp to
     * determine where to interpolate.
     *
     * @param x1 left value on x
     * @param x2 right value on x
     * @param y1 left value on y
     * @param y2 right value on y
     * @param fp the f-array
     * @param x the x position at which to interpolate
     * @param y the y position at which to interpolate
     * @return the interpolated value
     */
    public static double eval(double x1, double x2, double y1, double y2, double fp[], double x, double y) {
        // Corner order in fp is (x1,y1), (x2,y1), (x2,y2), (x1,y2), going round the cell.
        double dxdy = (x2 - x1) * (y2 - y1);
        double f = 1. / dxdy * ((fp[0] * (x2 - x) * (y2 - y))
                + (fp[1] * (x - x1) * (y2 - y))
                + (fp[2] * (x - x1) * (y - y1))
                + (fp[3] * (x2 - x) * (y - y1)));
        return (f);
    }

    /**
     * Return the array of x values, of dimension numx.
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
