package garlenex.contouring;

import garlenex.Algorithms;

import java.util.Arrays;

/**
 * A boundary polygon over a contouring grid, closed from its last point back to its first. Each
 * grid cell keeps the polygon sides whose bounding boxes touch it, so a short segment (one
 * contouring step) is tested only against the sides near it.
 */
public class OptimisedBoundaryHandler {
    private double[] bx, by;
    private double x0, y0, dx, dy;
    private int nx, ny;
    // Sides k (bx[k],by[k])-(bx[k+1],by[k+1]) near cell (j,i), at i*(nx-1)+j
    private int[][] cellSides;
    // Sides already tested in the current isCrossing call are marked with its number
    private int[] seen;
    private int stamp;
    private double[] hit = new double[2];

    /**
     * @param xb, yb the polygon's corners; the first is repeated at the end unless it is there
     * @param x0, x1, nx, y0, y1, ny the grid: nx points from x0 to x1, ny from y0 to y1
     */
    public OptimisedBoundaryHandler(double[] xb, double[] yb, double x0, double x1, int nx,
            double y0, double y1, int ny) {
        int n = xb.length;
        boolean closed = xb[0] == xb[n - 1] && yb[0] == yb[n - 1];
        bx = Arrays.copyOf(xb, closed ? n : n + 1);
        by = Arrays.copyOf(yb, closed ? n : n + 1);
        bx[bx.length - 1] = xb[0];
        by[by.length - 1] = yb[0];
        this.x0 = x0;
        this.y0 = y0;
        this.nx = nx;
        this.ny = ny;
        dx = (x1 - x0) / (nx - 1d);
        dy = (y1 - y0) / (ny - 1d);
        seen = new int[bx.length - 1];

        // Count the sides of each cell, then fill the lists.
        int[] count = new int[(nx - 1) * (ny - 1)];
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < bx.length - 1; k++) {
                int[] box = getBoxEnclosing(bx[k], by[k], bx[k + 1], by[k + 1]);
                for (int i = box[0]; i <= box[1]; i++) {
                    for (int j = box[2]; j <= box[3]; j++) {
                        int c = i * (nx - 1) + j;
                        if (pass == 0) {
                            count[c]++;
                        } else {
                            cellSides[c][--count[c]] = k;
                        }
                    }
                }
            }
            if (pass == 0) {
                cellSides = new int[count.length][];
                for (int c = 0; c < count.length; c++) {
                    cellSides[c] = new int[count[c]];
                }
            }
        }
    }

    /** The polygon's x, its first point repeated at the end. */
    public double[] getBoundX() {
        return bx;
    }

    /** The polygon's y, its first point repeated at the end. */
    public double[] getBoundY() {
        return by;
    }

    /**
     * Grid cells covering the bounding box of the segment (xa,ya)-(xb,yb), widened by a millionth
     * of a cell and clamped to the grid.
     *
     * @return {first row, last row, first column, last column}
     */
    public int[] getBoxEnclosing(double xa, double ya, double xb, double yb) {
        double ia = (ya - y0) / dy, ib = (yb - y0) / dy, ja = (xa - x0) / dx, jb = (xb - x0) / dx;
        return new int[] {
                cell(Math.min(ia, ib) - 1e-6, ny), cell(Math.max(ia, ib) + 1e-6, ny),
                cell(Math.min(ja, jb) - 1e-6, nx), cell(Math.max(ja, jb) + 1e-6, nx)};
    }

    private static int cell(double v, int n) {
        return (int) Math.max(0, Math.min(n - 2, Math.floor(v)));
    }

    /**
     * Whether the segment from (xa,ya) to (xb,yb) crosses or touches the boundary.
     *
     * @param hitCoord if not null, receives the crossing nearest (xa,ya)
     */
    public boolean isCrossing(double xa, double ya, double xb, double yb, double[] hitCoord) {
        int[] box = getBoxEnclosing(xa, ya, xb, yb);
        stamp++;
        double nearest = Double.POSITIVE_INFINITY;
        for (int i = box[0]; i <= box[1]; i++) {
            for (int j = box[2]; j <= box[3]; j++) {
                for (int k : cellSides[i * (nx - 1) + j]) {
                    if (seen[k] == stamp) {
                        continue;
                    }
                    seen[k] = stamp;
                    if (Algorithms.intersectionTwoLineSegments2D(xa, ya, xb, yb,
                            bx[k], by[k], bx[k + 1], by[k + 1], hit)) {
                        double d = (hit[0] - xa) * (hit[0] - xa) + (hit[1] - ya) * (hit[1] - ya);
                        if (d < nearest) {
                            nearest = d;
                            if (hitCoord != null) {
                                hitCoord[0] = hit[0];
                                hitCoord[1] = hit[1];
                            }
                        }
                    }
                }
            }
        }
        return nearest < Double.POSITIVE_INFINITY;
    }
}
