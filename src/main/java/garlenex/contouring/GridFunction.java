package garlenex.contouring;

/**
 * A function known at the points of a rectangular grid, e.g. one computed on demand. Contouring
 * samples it once at every grid point.
 */
public interface GridFunction {

    /**
     * @param ix column index, along x
     * @param iy row index, along y
     * @return the function value at grid point (x[ix], y[iy])
     */
    public double eval(int ix, int iy);
}
