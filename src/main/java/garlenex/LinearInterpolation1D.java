package garlenex;

import net.jafama.FastMath;

/**
 * Piecewise linear interpolation of fp over xp, with xp sorted ascending by the constructor.
 * Points outside [minx, maxx] follow extrapolationMode: 1 returns extrapValue, 2 the nearest end
 * value, and 3 continues the end slope. Any other mode throws on the first point that falls
 * outside.
 */
public class LinearInterpolation1D implements Interpolation1D {

    double xp[];
    double fp[];
    int nump;
    double minx;
    double maxx;
    double dx;
    boolean equallySpaced;
    private double extrapValue = Double.NaN;
    private int extrapolationMode = 0;

    public LinearInterpolation1D(double xpInput[], double fpInput[]) {
        // Defaults to mode 3, linear extrapolation, so the NaN extrapolation value is never
        // returned unless the mode is changed.
        this(xpInput, fpInput, 3, Double.NaN);
    }

    public LinearInterpolation1D(double xpInput[], double fpInput[], double extrapValue) {
        // Mode 1: every point outside the range yields extrapValue with derivative 0.
        this(xpInput, fpInput, 1, extrapValue);
    }

    @Override
    public int getExtrapolationMode() {
        return extrapolationMode;
    }

    @Override
    public double getExtrapolationValue() {
        return extrapValue;
    }

    @Override
    public void setExtrapolation(int extrapolationModeVal, double extrapolationValue) {
        // Takes effect on the next eval call. An invalid mode is only rejected once a point
        // actually falls outside the range.
        this.extrapolationMode = extrapolationModeVal;
        this.extrapValue = extrapolationValue;
    }

    public LinearInterpolation1D(double[] xpInput, double[] fpInput, int extrapolationModeVal, double extrapValue) {

        // order the input arrays if needed
        boolean monotonicallyIncreasing = true;
        // Equal neighbours do not count as a decrease, so repeated x values alone never trigger
        // the sort.
        for (int i = 1; i < xpInput.length; i++) {
            if (xpInput[i] < xpInput[i - 1]) {
                monotonicallyIncreasing = false;
                break;
            }
        }
        if (!monotonicallyIncreasing) {
            // Clone before sorting so the caller's arrays are not reordered. When the input is
            // already ascending the caller's arrays are kept as they are, and later writes to them
            // change this interpolation.
            xpInput = xpInput.clone();
            fpInput = fpInput.clone();

            int[] index = new int[xpInput.length];
            // fp is reordered with the same index array so each value stays with its x.
            Algorithms.quicksort(xpInput, index);
            Algorithms.order(fpInput, index);
        }

        // initialise the class
        this.xp = xpInput;
        this.fp = fpInput;
        nump = xpInput.length;
        // At least two points are required: an empty array fails here, and a single point fails on
        // xpInput[1] below.
        minx = xpInput[0];
        maxx = xpInput[nump - 1];
        dx = xpInput[1] - xpInput[0];

        // Spacings are compared squared, relative to the current one, with tolerance 1e-10.
        // Example: steps 1.0 then 1.1 give 1.0 against 1.21, a difference far above 1.21e-10, so
        // the fast path is disabled.
        double dist2 = (xpInput[1] - xpInput[0]) * (xpInput[1] - xpInput[0]);
        equallySpaced = true;
        for (int i = 2; i < xpInput.length; i++) {
            double d2 = (xpInput[i] - xpInput[i - 1]) * (xpInput[i] - xpInput[i - 1]);
            if (FastMath.abs(dist2 - d2) > 1e-10 * d2) {
                equallySpaced = false;
                break;
            }
        }

        this.extrapValue = extrapValue;
        this.extrapolationMode = extrapolationModeVal;

    }

    @Override
    public void setF(double[] f) {
        // Only f is replaced; xp and the spacing flag stay. The new array must have nump entries
        // in the sorted x order, which differs from the caller's order if the constructor sorted.
        this.fp = f;
    }

    /**
     * Determines whether the x-arrays to be interpolated between are equally
     * spaced. This can be used as a test to verify whether a fast calculation
     * method can be used.
     *
     * @return
     * <ul>
     * <li><code>true</code> if the x-array is equally spaced</li>
     * <li><code>false</code> if the x-array is not equally spaced</li> </ul>
     */
    @Override
    public boolean isEquallySpaced() {
        return equallySpaced;
    }

    /**
     * Obtain the x-array to be interpolated between.
     *
     * @return x-array
     */
    @Override
    public double[] getX() {
        return xp;
    }

    /**
     * Obtain the f-array to be interpolated between.
     *
     * @return f-array
     */
    @Override
    public double[] getF() {
        return fp;
    }

    /**
     * Calculate the linearly interpolated values.
     *
     * @param x Values x in F(x).
     * @return The interpolated values of F
     */
    @Override
    public double[] eval(double[] x) {
        return eval(x, null);
    }

    /**
     * Calculate the linearly interpolated values and the derivatives df/dx.
     *
     * @param x Values x in F(x).
     * @param der Receives the derivative for each x, may be <code>null</code>.
     * @return The interpolated values of F
     * @throws IllegalArgumentException If extrapolation is needed and the
     * extrapolation mode is invalid.
     */
    @Override
    public double[] eval(double[] x, double der[]) {
        // der, when given, must hold at least x.length entries; only the entries written below
        // change.
        double ret[] = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            // Use binary search if the array is not equally spaced
            int left;
            if (equallySpaced) {
                // Direct index for equal spacing. Example: xp = 0,1,...,10 and x = 3.7 give
                // (int)(10*3.7/10) = 3. The cast truncates toward zero, so x slightly below minx
                // still gives 0. Capped at nump-2, x equal to maxx takes the last interval, and the
                // correction below steps points past maxx outside.
                left = Math.min((int) ((nump - 1) * (x[i] - minx) / (maxx - minx)), nump - 2);
            } else {
                // Returns -1 below the range, xp.length above it, otherwise the start of the
                // interval.
                left = LinearInterpolation1D.binarySearch(xp, x[i]);
            }

            // correction code, should not be necessary in theory
            // however is added to avoid rounding and edge effects
            while (true) {
                // outside
                if (left >= nump - 1) {
                    // left is at or past the last point, so x lies above maxx.
                    switch (extrapolationMode) {
                        case 1: // constant value
                            ret[i] = extrapValue;
                            if (der != null) {
                                der[i] = 0;
                            }
                            break;
                        case 2: // value at the end
                            ret[i] = fp[nump - 1];
                            if (der != null) {
                                der[i] = 0;
                            }
                            break;
                        case 3: { // linear extrapolation
                            double lastdx = xp[nump - 1] - xp[nump - 2];
                            // Example: last points (4, 8) and (5, 10) with x = 6 give 10 + 2 * 1 =
                            // 12.
                            ret[i] = fp[nump - 1] + (fp[nump - 1] - fp[nump - 2]) / lastdx * (x[i] - xp[nump - 1]);
                            // the slope of the last interval is continued
                            if (der != null) {
                                der[i] = (fp[nump - 1] - fp[nump - 2]) / lastdx;
                            }
                            break;
                        }
                        default:
                            throw (new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode (" + extrapolationMode + ")."));
                    }

                    // outside
                } else if (left < 0) {
                    switch (extrapolationMode) {
                        case 1: // constant value
                            ret[i] = extrapValue;
                            if (der != null) {
                                der[i] = 0;
                            }

                            break;
                        case 2: // value at the beginning
                            ret[i] = fp[0];
                            if (der != null) {
                                der[i] = 0;
                            }
                            break;
                        case 3: { // linear extrapolation
                            double firstdx = xp[1] - xp[0];
                            // Example: first points (0, 1) and (1, 3) with x = -1 give 1 + 2 *
                            // (-1) = -1.
                            ret[i] = fp[0] + (fp[1] - fp[0]) / firstdx * (x[i] - xp[0]);
                            // the slope of the first interval is continued
                            if (der != null) {
                                der[i] = (fp[1] - fp[0]) / firstdx;
                            }
                            break;
                        }
                        default:
                            throw (new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode (" + extrapolationMode + "."));
                    }

                    // inside
                } else {

                    // The direct index can be one off from rounding. Step left by one and re-test
                    // until x lies in [xp[left], xp[left+1]]; a step to -1 or nump-1 reaches the
                    // extrapolation branches on the next pass.
                    if (equallySpaced) {
                        if (x[i] < xp[left]) {
                            left--;
                            continue;
                        } else if (x[i] > xp[left + 1]) {
                            left++;
                            continue;
                        }
                    }
                    if (left < 0 || left >= xp.length - 1) {
                        throw (new RuntimeException("Internal error: binary search failed, are the Xs in order?"));
                    }
                    if (x[i] < xp[left] || x[i] > xp[left + 1]) {
                        throw (new RuntimeException("Internal error: binary search failed, are the Xs in order?"));
                    }

                    // Weights the two end values by distance, so x = xp[left] returns fp[left]
                    // exactly.
                    ret[i] = fp[left]
                            + (fp[left + 1]
                            - fp[left]) * (x[i] - xp[left])
                            / (xp[left + 1]
                            - xp[left]);
                    if (der != null) {
                        der[i] = (fp[left + 1] - fp[left]) / (xp[left + 1] - xp[left]);
                    }
                }
                break;
            }
        }
        return (ret);
    }

    /**
     * Calculate the linearly interpolated values.
     *
     * @param x Values where F(x) to be interpolated.
     * @return The interpolated values of F
     */
    @Override
    public double eval(double x) {
        return (eval(new double[]{x}, null)[0]);
    }

    /**
     * Linear interpolation formula.
     *
     * @param x1 left value on x-axis
     * @param f1 left value on f-axis
     * @param x2 right value on x-axis
     * @param f2 right value on f-axis
     * @param x point for interpolation
     * @return f(x) interpolated
     */
    public static double eval(double x1, double f1, double x2, double f2, double x) {
        // Same formula as the array eval; x outside [x1, x2] extrapolates along the same line.
        return (f1 + (f2 - f1) / (x2 - x1) * (x - x1));
    }

    /**
     * Binary search for determining the right location.
     *
     * @param x The x array
     * @param xv The x value
     * @return The index where to start interpolating.
     */
    public static int binarySearch(double x[], double xv) {
        int jl, jm, ju, jd, num;

        // test for the borders
        num = x.length;
        // Above the range this returns the array length, not the last index. Callers treat any
        // value at or past length-1 as outside.
        if (xv > x[num - 1]) {
            return (x.length);
        } else if (xv < x[0]) {
            return (-1);
        }

        // initialise local search
        ju = num;
        // The sentinels -1 and num act as virtual ends, keeping x[jl] <= xv < x[ju] true
        // throughout.
        jl = -1;

        // continue bisecting until it is resolved
        jd = ju - jl;
        while (jd > 1) {
            // + binds tighter than >>, so this is (ju + jl) / 2 rounded down. Since ju is at least
            // jl + 2, the sum never goes negative.
            jm = ju + jl >> 1;
            // >= moves jl past equal entries, so with repeated x values jl ends on the last of
            // them.
            if (xv >= x[jm]) {
                jl = jm;
            } else {
                ju = jm;
            }
            jd = ju - jl;
        }

        // trim to avoid overflows
        if (xv > x[num - 1]) {
            return (num);
        } else if (xv == x[0]) {
            return (0);
        } else if (xv == x[num - 1]) {
            return (num - 2);
        }
        return (jl);
    }
}
