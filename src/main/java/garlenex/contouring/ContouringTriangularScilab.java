package garlenex.contouring;

import java.util.Arrays;

/**
 * Contours of a function on a rectangular grid, each cell split into four triangles by its
 * centre, whose value is the mean of the four corners (the triangulation Scilab's contour
 * routine uses). The function is linear on each triangle, so a contour crosses each triangle
 * it enters along a straight piece, with no ambiguous cells. Contour points are the crossings
 * with the triangle sides and go to the ContourCallback; contourEnd gets the codes Contouring
 * uses: 0 closed, -1 the callback returned false, -2 left the grid, -3 NaN value or a side
 * already traced.
 * <p>
 * Cell (j, i) spans x[j]..x[j+1] and y[i]..y[i+1]; its corners 0 to 3 run anticlockwise from
 * (j, i), and triangle s (0 bottom, 1 right, 2 top, 3 left) has corners s and s+1 and the centre.
 */
public class ContouringTriangularScilab {
    public int nx, ny;
    public double[] x, y;
    /** Values: row i (along y), column j (along x) at i*nx+j. */
    public double[] f;
    private ContourCallback callbacks;

    // Sides already traced: horizontal (j,i)-(j+1,i) at i*(nx-1)+j, vertical (j,i)-(j,i+1) at
    // nH+i*nx+j, centre to corner k of cell (j,i) at nH+nV+4*(i*(nx-1)+j)+k.
    private boolean[] flags;
    private int nH, nV;
    private boolean endOk = true;
    private double px, py;

    // Column and row offsets of the corners of a cell
    private static final int[] CJ = {0, 1, 1, 0}, CI = {0, 0, 1, 1};

    /** f holds row i (along y), column j (along x) at i*nx+j. */
    public ContouringTriangularScilab(ContourCallback callbacks, double x0, double x1, int nx,
            double y0, double y1, int ny, double f[]) {
        this.callbacks = callbacks;
        this.nx = nx;
        this.ny = ny;
        x = Contouring.grid(x0, x1, nx);
        y = Contouring.grid(y0, y1, ny);
        this.f = f;
        nH = (nx - 1) * ny;
        nV = nx * (ny - 1);
        flags = new boolean[nH + nV + 4 * (nx - 1) * (ny - 1)];
    }

    /** f[i][j] is the value at x0 + j*dx, y0 + i*dy. */
    public ContouringTriangularScilab(ContourCallback callbacks, double x0, double x1, int nx,
            double y0, double y1, int ny, double f[][]) {
        this(callbacks, x0, x1, nx, y0, y1, ny, Contouring.flatten(f));
    }

    protected final boolean ISODD(int i) {
        return i % 2 != 0;
    }

    public void setCallbacks(ContourCallback callbacks) {
        this.callbacks = callbacks;
    }

    /** Forget which sides have been traced. */
    public void clearFlags() {
        Arrays.fill(flags, false);
    }

    /** Traces every contour of value Cont that starts at the grid's edge. */
    public void getBoundaryContours(double Cont) {
        endOk = true;
        for (int j = 0; j < nx - 1; j++) {
            startIfCrossed(j, 0, j + 1, 0, Cont);
            startIfCrossed(j + 1, ny - 1, j, ny - 1, Cont);
        }
        for (int i = 0; i < ny - 1; i++) {
            startIfCrossed(0, i + 1, 0, i, Cont);
            startIfCrossed(nx - 1, i, nx - 1, i + 1, Cont);
        }
    }

    /** Traces every contour of value Cont through a cell edge not yet traced. */
    public void getRemainingContours(double Cont) {
        endOk = true;
        for (int i = 0; i < ny - 1; i++) {
            for (int j = 0; j < nx - 1; j++) {
                startIfCrossed(j, i, j + 1, i, Cont);
                startIfCrossed(j, i + 1, j, i, Cont);
            }
        }
    }

    private void startIfCrossed(int j1, int i1, int j2, int i2, double Cont) {
        int seg = (i1 == i2) ? i1 * (nx - 1) + Math.min(j1, j2) : nH + Math.min(i1, i2) * nx + j1;
        if (endOk && !flags[seg] && sidePoint(seg, Cont)) {
            contourFromSquare(j1, i1, j2, i2, true, Cont);
        }
    }

    private double centre(int j, int i) {
        return (f[i * nx + j] + f[i * nx + j + 1] + f[(i + 1) * nx + j + 1] + f[(i + 1) * nx + j]) / 4;
    }

    /** Side 0 (the cell edge), 1 (centre to corner s) or 2 (centre to corner s+1) of triangle s. */
    private int sideIndex(int j, int i, int s, int side) {
        if (side == 0) {
            switch (s) {
                case 0:
                    return i * (nx - 1) + j;
                case 1:
                    return nH + i * nx + j + 1;
                case 2:
                    return (i + 1) * (nx - 1) + j;
                default:
                    return nH + i * nx + j;
            }
        }
        return nH + nV + 4 * (i * (nx - 1) + j) + (s + side - 1) % 4;
    }

    /**
     * Where the contour of value c crosses side seg, into px, py. False if it doesn't: both ends
     * on the same side (zero counts as above) or either end NaN.
     */
    private boolean sidePoint(int seg, double c) {
        double xa, ya, fa, xb, yb, fb;
        if (seg < nH + nV) {
            int j, i, j1, i1;
            if (seg < nH) {
                i = i1 = seg / (nx - 1);
                j = seg % (nx - 1);
                j1 = j + 1;
            } else {
                i = (seg - nH) / nx;
                j = j1 = (seg - nH) % nx;
                i1 = i + 1;
            }
            xa = x[j];
            ya = y[i];
            fa = f[i * nx + j];
            xb = x[j1];
            yb = y[i1];
            fb = f[i1 * nx + j1];
        } else {
            int d = seg - nH - nV, k = d % 4, i = d / 4 / (nx - 1), j = d / 4 % (nx - 1);
            xa = x[j + CJ[k]];
            ya = y[i + CI[k]];
            fa = f[(i + CI[k]) * nx + j + CJ[k]];
            xb = (x[j] + x[j + 1]) / 2;
            yb = (y[i] + y[i + 1]) / 2;
            fb = centre(j, i);
        }
        double a = fa - c, b = fb - c;
        if (Double.isNaN(a) || Double.isNaN(b) || (a >= 0) == (b >= 0)) {
            return false;
        }
        double t = a / (a - b);
        px = xa + t * (xb - xa);
        py = ya + t * (yb - ya);
        return true;
    }

    private boolean point(double c) {
        return callbacks == null || callbacks.contourPoint(c, px, py);
    }

    private int end(double c, int reason) {
        endOk = callbacks == null || callbacks.contourEnd(c, reason);
        return reason;
    }

    /**
     * Traces the contour of value Cont from its crossing of the cell edge between the neighbouring
     * grid points (j1, i1) and (j2, i2), into the triangle on the left when looking from the first
     * point to the second, and on, marking each side it crosses. Swapping the points traces the
     * other way.
     *
     * @param reportStart pass the start point to the callback; false if the caller has it already
     * @return the code passed to contourEnd (see the class comment); -2 without tracing if that
     *         triangle is off the grid, -3 without tracing if the contour doesn't cross that edge.
     */
    public int contourFromSquare(int j1, int i1, int j2, int i2, boolean reportStart, double Cont) {
        int j, i, s;
        if (i1 == i2 && j2 == j1 + 1) {
            j = j1;
            i = i1;
            s = 0;
        } else if (i1 == i2 && j2 == j1 - 1) {
            j = j2;
            i = i1 - 1;
            s = 2;
        } else if (j1 == j2 && i2 == i1 + 1) {
            j = j1 - 1;
            i = i1;
            s = 1;
        } else if (j1 == j2 && i2 == i1 - 1) {
            j = j1;
            i = i2;
            s = 3;
        } else {
            throw new IllegalArgumentException("Grid points (" + j1 + "," + i1 + ") and (" + j2 + ","
                    + i2 + ") are not neighbours");
        }
        if (j < 0 || j > nx - 2 || i < 0 || i > ny - 2) {
            return -2;
        }
        int start = sideIndex(j, i, s, 0);
        if (!sidePoint(start, Cont)) {
            // On a grid node of value Cont (which counts as above) the side is crossed just
            // above Cont: trace that level.
            Cont = Math.nextUp(Cont);
            if (!sidePoint(start, Cont)) {
                return -3;
            }
        }
        flags[start] = true;
        if (reportStart && !point(Cont)) {
            return end(Cont, -1);
        }
        int entry = 0;
        while (true) {
            if (Double.isNaN(centre(j, i))) {
                return end(Cont, -3);
            }
            // Of a triangle's three sides the contour crosses two: the entry and one other.
            int exit = (entry == 1) ? 2 : 1;
            int seg = sideIndex(j, i, s, exit);
            if (!sidePoint(seg, Cont)) {
                exit = 3 - entry - exit;
                seg = sideIndex(j, i, s, exit);
                sidePoint(seg, Cont);
            }
            if (!point(Cont)) {
                return end(Cont, -1);
            }
            if (seg == start) {
                return end(Cont, 0);
            }
            if (flags[seg]) {
                return end(Cont, -3);
            }
            flags[seg] = true;
            if (exit == 0) {
                // Into the facing triangle of the next cell
                switch (s) {
                    case 0:
                        i--;
                        break;
                    case 1:
                        j++;
                        break;
                    case 2:
                        i++;
                        break;
                    default:
                        j--;
                }
                s = (s + 2) % 4;
                if (j < 0 || j > nx - 2 || i < 0 || i > ny - 2) {
                    return end(Cont, -2);
                }
            } else if (exit == 1) {
                // Centre to corner s is side 2 of triangle s-1
                s = (s + 3) % 4;
                entry = 2;
                continue;
            } else {
                // Centre to corner s+1 is side 1 of triangle s+1
                s = (s + 1) % 4;
                entry = 1;
                continue;
            }
            entry = 0;
        }
    }

    /**
     * Weights of the corners 0 to 3 of a cell (anticlockwise from its lower left) that give the
     * triangle interpolation at the point (fdx, fdy) of the cell, both fractions of a cell in [0, 1].
     */
    public double[] getInterpolationCoefficients(double fdx, double fdy) {
        double u = fdx, v = fdy;
        double[] w = new double[4];
        double wc;
        if (v <= u && v <= 1 - u) {
            wc = 2 * v;
            w[0] = 1 - u - v;
            w[1] = u - v;
        } else if (u >= v && u >= 1 - v) {
            wc = 2 * (1 - u);
            w[1] = u - v;
            w[2] = u + v - 1;
        } else if (v >= u && v >= 1 - u) {
            wc = 2 * (1 - v);
            w[2] = u + v - 1;
            w[3] = v - u;
        } else {
            wc = 2 * u;
            w[3] = v - u;
            w[0] = 1 - u - v;
        }
        for (int k = 0; k < 4; k++) {
            w[k] += wc / 4;
        }
        return w;
    }
}
