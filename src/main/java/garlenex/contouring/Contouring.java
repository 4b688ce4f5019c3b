package garlenex.contouring;

import java.util.Arrays;

/**
 * Contours of a function on a rectangular grid, traced cell by cell (marching squares). A contour
 * starts at its crossing of one cell edge and goes from cell to cell; its points, the crossings
 * with the cell edges linearly interpolated, go to the ContourCallback. It ends with contourEnd
 * and one of these codes: 0 back at its start edge (closed), -1 the callback returned false,
 * -2 it left the grid, -3 it reached a cell with a NaN value or an edge already traced.
 * <p>
 * Cell (j, i) spans x[j]..x[j+1] and y[i]..y[i+1]. Its edges are numbered 0 bottom, 1 right,
 * 2 top, 3 left. Values are held row by row: row i (along y), column j (along x).
 */
public class Contouring {
    public int nx, ny;
    public double[] x, y;
    private double[] fval;
    private ContourCallback callbacks;

    // Edges already traced: horizontal edge (j,i)-(j+1,i) at i*(nx-1)+j, then vertical edge
    // (j,i)-(j,i+1) at nH+i*nx+j.
    private boolean[] flags;
    private int nH;
    // The last answer of contourEnd; false stops the scans.
    private boolean endOk = true;
    private double px, py;

    public Contouring(ContourCallback callbacks, double x0, double x1, int nx,
            double y0, double y1, int ny, GridFunction f) {
        this(callbacks, grid(x0, x1, nx), grid(y0, y1, ny), sample(f, nx, ny));
    }

    /** f holds row i (along y), column j (along x) at i*nx+j. */
    public Contouring(ContourCallback callbacks, double x0, double x1, int nx,
            double y0, double y1, int ny, double f[]) {
        this(callbacks, grid(x0, x1, nx), grid(y0, y1, ny), f);
    }

    /** f[i][j] is the value at x0 + j*dx, y0 + i*dy. */
    public Contouring(ContourCallback callbacks, double x0, double x1, int nx,
            double y0, double y1, int ny, double f[][]) {
        this(callbacks, grid(x0, x1, nx), grid(y0, y1, ny), flatten(f));
    }

    /** f[i][j] is the value at x[j], y[i]. */
    public Contouring(ContourCallback callbacks, double x[], double y[], double f[][]) {
        this(callbacks, x, y, flatten(f));
    }

    /** f holds the value at x[j], y[i] at i*x.length+j. */
    public Contouring(ContourCallback callbacks, double x[], double y[], double f[]) {
        this.callbacks = callbacks;
        this.x = x;
        this.y = y;
        nx = x.length;
        ny = y.length;
        fval = f;
        nH = (nx - 1) * ny;
        flags = new boolean[nH + nx * (ny - 1)];
    }

    /** n points evenly from v0 to v1 inclusive. */
    static double[] grid(double v0, double v1, int n) {
        double d = (v1 - v0) / (n - 1d);
        double[] v = new double[n];
        for (int k = 0; k < n; k++) {
            v[k] = v0 + k * d;
        }
        return v;
    }

    /** Rows f[i] one after another. */
    static double[] flatten(double f[][]) {
        int n = f[0].length;
        double[] flat = new double[f.length * n];
        for (int i = 0; i < f.length; i++) {
            System.arraycopy(f[i], 0, flat, i * n, n);
        }
        return flat;
    }

    private static double[] sample(GridFunction f, int nx, int ny) {
        double[] flat = new double[nx * ny];
        for (int i = 0; i < ny; i++) {
            for (int j = 0; j < nx; j++) {
                flat[i * nx + j] = f.eval(j, i);
            }
        }
        return flat;
    }

    /** Value at column j, row i: x[j], y[i]. */
    protected final double FVAL(int j, int i) {
        return fval[i * nx + j];
    }

    public void setCallbacks(ContourCallback callbacks) {
        this.callbacks = callbacks;
    }

    /** Forget which edges have been traced. */
    public void clearFlags() {
        Arrays.fill(flags, false);
    }

    /** All contours of each value: those that reach the grid's edge, then the rest. */
    public void getAllContours(double c[]) {
        endOk = true;
        for (int k = 0; k < c.length && endOk; k++) {
            clearFlags();
            getBoundaryContours(c[k]);
            getRemainingContours(c[k]);
        }
    }

    /** Traces every contour of value Cont that starts at the grid's edge. */
    public void getBoundaryContours(double Cont) {
        endOk = true;
        for (int j = 0; j < nx - 1; j++) {
            startIfCrossed(j, 0, 0, Cont);
            startIfCrossed(j, ny - 2, 2, Cont);
        }
        for (int i = 0; i < ny - 1; i++) {
            startIfCrossed(0, i, 3, Cont);
            startIfCrossed(nx - 2, i, 1, Cont);
        }
    }

    /** Traces every contour of value Cont through an edge not yet traced. */
    public void getRemainingContours(double Cont) {
        endOk = true;
        for (int i = 0; i < ny - 1; i++) {
            for (int j = 0; j < nx - 1; j++) {
                startIfCrossed(j, i, 0, Cont);
                startIfCrossed(j, i, 3, Cont);
            }
        }
    }

    private void startIfCrossed(int j, int i, int edge, double Cont) {
        int e = edgeIndex(j, i, edge);
        if (endOk && !flags[e] && edgePoint(e, Cont)) {
            contourFromEdge(j, i, edge, Cont);
        }
    }

    private int edgeIndex(int j, int i, int edge) {
        switch (edge) {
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

    /**
     * Where the contour of value c crosses edge e, into px, py. False if it doesn't: both ends on
     * the same side (zero counts as above) or either end NaN.
     */
    private boolean edgePoint(int e, double c) {
        int j0, i0, j1, i1;
        if (e < nH) {
            i0 = i1 = e / (nx - 1);
            j0 = e % (nx - 1);
            j1 = j0 + 1;
        } else {
            i0 = (e - nH) / nx;
            j0 = j1 = (e - nH) % nx;
            i1 = i0 + 1;
        }
        double a = FVAL(j0, i0) - c, b = FVAL(j1, i1) - c;
        if (Double.isNaN(a) || Double.isNaN(b) || (a >= 0) == (b >= 0)) {
            return false;
        }
        double t = a / (a - b);
        px = x[j0] + t * (x[j1] - x[j0]);
        py = y[i0] + t * (y[i1] - y[i0]);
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
     * Traces the contour of value Cont from its crossing of edge 'edge' of cell (j, i) into that
     * cell and on, marking each edge it crosses.
     *
     * @return the code passed to contourEnd (see the class comment); -2 without tracing if cell
     *         (j, i) is off the grid, -3 without tracing if the contour doesn't cross that edge.
     */
    public int contourFromEdge(int j, int i, int edge, double Cont) {
        if (j < 0 || j > nx - 2 || i < 0 || i > ny - 2) {
            return -2;
        }
        int start = edgeIndex(j, i, edge);
        if (!edgePoint(start, Cont)) {
            return -3;
        }
        flags[start] = true;
        if (!point(Cont)) {
            return end(Cont, -1);
        }
        while (true) {
            double v0 = FVAL(j, i) - Cont, v1 = FVAL(j + 1, i) - Cont,
                    v2 = FVAL(j + 1, i + 1) - Cont, v3 = FVAL(j, i + 1) - Cont;
            if (Double.isNaN(v0 + v1 + v2 + v3)) {
                return end(Cont, -3);
            }
            // Corners 0 to 3 run anticlockwise from (j,i); edge k joins corners k and k+1.
            boolean[] s = {v0 >= 0, v1 >= 0, v2 >= 0, v3 >= 0};
            int exit = edge;
            if (s[0] != s[1] && s[1] != s[2] && s[2] != s[3]) {
                // Saddle: the corners on the centre's side are joined through it, so the contour
                // turns round one of the other two corners.
                boolean centre = (v0 + v1 + v2 + v3) >= 0;
                exit = (centre == s[0]) ? (edge ^ 1) : (3 - edge);
            } else {
                for (int k = 0; k < 4; k++) {
                    if (k != edge && s[k] != s[(k + 1) % 4]) {
                        exit = k;
                    }
                }
            }
            int e = edgeIndex(j, i, exit);
            edgePoint(e, Cont);
            if (!point(Cont)) {
                return end(Cont, -1);
            }
            if (e == start) {
                return end(Cont, 0);
            }
            if (flags[e]) {
                return end(Cont, -3);
            }
            flags[e] = true;
            switch (exit) {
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
            if (j < 0 || j > nx - 2 || i < 0 || i > ny - 2) {
                return end(Cont, -2);
            }
            edge = (exit + 2) % 4;
        }
    }
}
