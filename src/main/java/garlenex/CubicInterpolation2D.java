package garlenex;

import garlenex.exceptions.NotImplementedException;

/**
 * Bicubic interpolation on a rectangular grid, indexed fp[ix][iy]. Coefficients for each cell are
 * built from the values and the first and mixed derivatives at the four corners. They are cached
 * per cell after first use.
 */
public class CubicInterpolation2D implements Interpolation2D {
	private double[] xp, yp;
	// f fct values, fx and fy first deriv wrt to x and y, fxy second derivative
	private double[][] fp, dfdx, dfdy, d2fdxdy;
	private int numx, numy;
	private double minx, maxx, miny, maxy, dx, dy;
	
	// store interpolation coefficients, so can reuse for repeated queries from same cell
	// so coeffs[ix][iy][x power][y power]
	private double[][][][] coeffs;
	/**
	 * Scratch corner arrays, refilled on each cache miss. Corner order is 0=(ix,iy), 1=(ix+1,iy),
	 * 2=(ix+1,iy+1), 3=(ix,iy+1), matching gridCellDerivatives and the column order of ainv.
	 */
	private double[] f_cell = new double[4], 
				     dfdx_cell = new double[4], 
				     dfdy_cell = new double[4], 
				     d2fdxdy_cell = new double[4];
	private double extrapValue = Double.NaN;
	
	// use x, y in first index so always have x derivs, y derivs, xy derivs
	public CubicInterpolation2D(final double[] xp, final double[] yp, 
								final double[][] fp) {
		// Null derivative arrays make eval estimate them from fp by finite differences, one cell
		// at a time.
		this(xp, yp, fp, null, null, null, Double.NaN);
	}
	public CubicInterpolation2D(final double[] xp, final double[] yp, 
			final double[][] fp, final double[][] dfdx, final double[][] dfdy,
			final double[][] d2fdxdy) {
		throw new NotImplementedException();
	}
	public CubicInterpolation2D(final double[] xp, final double[] yp, 
								final double[][] fp, final double[][] dfdx, final double[][] dfdy,
								final double[][] d2fdxdy, final double extrapValue) {
		
		this.xp = xp;
		this.yp = yp;
		this.fp = fp; 
		this.dfdx = dfdx;
		this.dfdy = dfdy;
		this.d2fdxdy = d2fdxdy;

		// Each axis needs at least two points. Spacing comes from the first two points only, so
		// cell lookup and u, v assume evenly spaced xp and yp.
		numx = xp.length;
		numy = yp.length;
		minx = xp[0]; 
		maxx = xp[numx-1];
		dx = xp[1]-xp[0];
		dy = yp[1]-yp[0];
		miny = yp[0]; 
		maxy = yp[numy-1];
		// coeffs grid is one less in each direction than grid points
		// since coeffs for each grid cell
		coeffs = new double[numx-1][numy-1][][];
		// store extrap value, or NaN
		this.extrapValue = extrapValue;
		// check they passed consistent grids!
		if (fp.length != xp.length || fp[0].length != yp.length) {
			throw new RuntimeException (
				"Matrix of function values to CubicInterpolation wrong dimension, has [" +
				fp.length + "][" + fp[0].length + "], but should be [" 
				+ xp.length + "][" + yp.length + "]");
		}
	}


	/**
	 * X and Y derivatives are returned in units of the x, y data.
	 * 
	 * der receives [x deriv, y deriv, x,y deriv]; it may be null, and the
	 * x,y deriv is only set if its length is greater than 2.
	 */
	public static final double eval(final double x1, final double x2, 
			   						final double y1, final double y2,  
			   						final double[] fp, 
			   						final double[] dfdx, final double[] dfdy, 
			   						final double[] d2fdxdy, 
			   						final double x, final double y, double[] der) {
		
		// Unlike the instance eval, this recomputes the coefficients on every call; nothing is
		// cached.
		double dx = x2 - x1;
		double dy = y2 - y1;
		
		// u and v are from 0 to 1
		double u = (x-x1)/dx;
		double v = (y-y1)/dy;
		// return the c matrix, not entire einterpolated array	
		double[][] c = cubicInterpolationCoeffs2D(dx, dy, fp, dfdx, dfdy, d2fdxdy);
		return interp(u, v, dx, dy, c, der);
	}
	
	/**
	 * Vector evaluation without derivatives.
	 */
	public final double[] eval(final double[] x, final double[] y) {
		return eval(x,y,null);
	}
	
	public final double eval(final double x, final double y) {
		return eval(x,y, null);
	}
	/**
	 * ret[i][j] is the value at (xKnots[i], yKnots[j]); empty knot arrays give an empty result.
	 */
	public double[][] evalGrid(double[] xKnots, double[] yKnots) {
		double[][] ret = new double[xKnots.length][yKnots.length];
		for (int i = 0; i < ret.length; i++) {
			for (int j = 0; j < ret[0].length; j++) {
				ret[i][j] = eval(xKnots[i], yKnots[j]);
			}
		}
		return ret;
	}
	/**
	 * Evaluates for given x, y, and returns derivatives in x,y units
	 */
	public final double eval(final double x, final double y, double[] der) {
		// Points outside [minx,maxx] x [miny,maxy] return extrapValue and leave der untouched.
		// Cell index example: 11 x points from 0 to 10 and x = 3.7 give ix = (int)(10*3.7/10) = 3.
		double val;
		// screen for extrapolation, else eval interpolation if okay
		if (x < minx || y < miny || x > maxx || y > maxy) {
			// rather than calculate derivatives, just set extrap value caller requests			
			return extrapValue;
		} else { 
			// in grid interpolate
			int ix = (int)((numx-1)* (x-minx)/(maxx-minx));
			int iy = (int)((numy-1)* (y-miny)/(maxy-miny));
			// take care of edge cases
			if (x == maxx) ix--;
			if (y == maxy) iy--;

			double[][] c;

			// see if have stored coeffs for this cell or not
			if (coeffs[ix][iy] == null) {
				// haven't stored coeffs, calc, be sure store them for reuse
				// calculate cell derivs if estimate here (no given cell derivs)
				if (dfdx == null) {
					// and estimate derivs of function at corner points
					gridCellDerivatives(xp, yp, fp, ix, iy, f_cell, dfdx_cell, dfdy_cell, d2fdxdy_cell);
				} else {
					// just use data given at param entry to constructor object
					f_cell[0] = fp[ix][iy];
					f_cell[1] = fp[ix+1][iy];
					f_cell[2] = fp[ix+1][iy+1];
					f_cell[3] = fp[ix][iy+1];
					dfdx_cell[0] = dfdx[ix][iy];
					dfdx_cell[1] = dfdx[ix+1][iy];
					dfdx_cell[2] = dfdx[ix+1][iy+1];
					dfdx_cell[3] = dfdx[ix][iy+1];
					dfdy_cell[0] = dfdy[ix][iy];
					dfdy_cell[1] = dfdy[ix+1][iy];
					dfdy_cell[2] = dfdy[ix+1][iy+1];
					dfdy_cell[3] = dfdy[ix][iy+1];
					d2fdxdy_cell[0] = d2fdxdy[ix][iy];
					d2fdxdy_cell[1] = d2fdxdy[ix+1][iy];
					d2fdxdy_cell[2] = d2fdxdy[ix+1][iy+1];
					d2fdxdy_cell[3] = d2fdxdy[ix][iy+1];
				}
				// calculate the interpolation coefficients for this grid cell, 
				// and store them for reuse in other evaluations in this cell
				c = cubicInterpolationCoeffs2D(dx, dy, f_cell, dfdx_cell, dfdy_cell, d2fdxdy_cell);
				// Kept until setfp clears the cache.
				coeffs[ix][iy] = c;
			} else {
				// get stored coeffs for this cell
				c = coeffs[ix][iy];
			}
			
			// u and v are dist from grid cell from 0 to 1
			double u = (x-xp[ix])/dx;
			// u and v run from 0 to 1 across the cell.
			double v = (y-yp[iy])/dy;
			// use the c matrix, not entire einterpolated array, calc for each cell
			// since may have already stored coeffs if called for that too			
			val = interp(u, v, dx, dy, c, der);
		}
		return val;
	}
	
	
	/**
	 * Vector version of eval, also supports caller-supplied derivative array.
	 * Derivs returned in x,y units
	 */
	public final double[] eval(double[] x, double[] y, double[][] der) {
		// x and y must be the same length. Each der[i] needs at least 2 slots, and a third
		// receives the mixed derivative.
		final double[] ret = new double[x.length];
		if (der == null) {
			for (int i = 0; i < x.length; i++) {
				ret[i] = eval(x[i], y[i], null);
			}
		} else {
			for (int i = 0; i < x.length; i++) {
				ret[i] = eval(x[i], y[i], der[i]);
				
			}
		}
		return ret;
	}
	
	protected static final double interp(final double u, final double v, double dx, double dy, 
							 final double[][] c, double[] der) {
		// val = sum of c[i][j] * u^i * v^j.
		double val = c[0][0]+c[0][1]*v+c[0][2]*v*v+c[0][3]*v*v*v
        +c[1][0]*u+c[1][1]*u*v+c[1][2]*u*v*v+c[1][3]*u*v*v*v
        +c[2][0]*u*u+c[2][1]*u*u*v+c[2][2]*u*u*v*v+c[2][3]*u*u*v*v*v
        +c[3][0]*u*u*u+c[3][1]*u*u*u*v+c[3][2]*u*u*u*v*v+c[3][3]*u*u*u*v*v*v;

		// The coefficients work in cell units (u, v). Dividing by dx, dy or dx*dy converts
		// derivatives back to x, y units.
		if (der != null) {

			// u and v are in cell units, so scale by 1/dx and 1/dy
			// to get derivatives in x,y units
			der[0] = (1.0*c[1][0] + 
					  1.0*c[1][1]*v + 
					  1.0*c[1][2]*v*v + 
					  1.0*c[1][3]*v*v*v
					  +2.0*c[2][0]*u 
					  +2.0*c[2][1]*u*v 
					  +2.0*c[2][2]*u*v*v 
					  +2.0*c[2][3]*u*v*v*v
					  +3.0*c[3][0]*u*u 
					  +3.0*c[3][1]*u*u*v 
					  +3.0*c[3][2]*u*u*v*v 
					  +3.0*c[3][3]*u*u*v*v*v) / dx; 

			der[1] = (1.0*c[0][1] 
					+2.0*c[0][2]*v 
					+3.0*c[0][3]*v*v
					+1.0*c[1][1]*u
					+2.0*c[1][2]*u*v 
					+3.0*c[1][3]*u*v*v
		            +1.0*c[2][1]*u*u
		            +2.0*c[2][2]*u*u*v 
		            +3.0*c[2][3]*u*u*v*v
		            +1.0*c[3][1]*u*u*u 
		            +2.0*c[3][2]*u*u*u*v 
		            +3.0*c[3][3]*u*u*u*v*v) / dy;
			// der of length 2 receives only the first derivatives.
			if (der.length > 2) { 
				der[2] = (1.0*c[1][1] 
					+2.0*c[1][2]*v 
					+3.0*c[1][3]*v*v
					+2.0*c[2][1]*u 
					+4.0*c[2][2]*u*v 
					+6.0*c[2][3]*u*v*v
					+3.0*c[3][1]*u*u 
					+6.0*c[3][2]*u*u*v 
					+9.0*c[3][3]*u*u*v*v) / (dx * dy);
			}
		}
	  	return val;
	}
	
	/**
	 * Row i*4+j produces c[i][j]. Columns 0-3 take corner values, 4-7 x derivatives, 8-11 y
	 * derivatives and 12-15 mixed derivatives, each in cell corner order.
	 */
	final static private int[][] ainv = new int[][]{
			{ 1,  0,  0,  0,  0,  0,  0,  0, 0,  0,  0,  0,  0,  0,  0,  0 }, 
			{ 0,  0,  0,  0,  0,  0,  0,  0, 1,  0,  0,  0,  0,  0,  0,  0 },
			{-3,  0,  0,  3,  0,  0,  0,  0,-2,  0,  0, -1,  0,  0,  0,  0 }, 
			{ 2,  0,  0, -2,  0,  0,  0,  0, 1,  0,  0,  1,  0,  0,  0,  0 },
			{ 0,  0,  0,  0,  1,  0,  0,  0, 0,  0,  0,  0,  0,  0,  0,  0 },
			{ 0,  0,  0,  0,  0,  0,  0,  0, 0,  0,  0,  0,  1,  0,  0,  0 }, 
			{ 0,  0,  0,  0, -3,  0,  0,  3, 0,  0,  0,  0, -2,  0,  0, -1 },
			{ 0,  0,  0,  0,  2,  0,  0, -2, 0,  0,  0,  0,  1,  0,  0,  1 },
			{-3,  3,  0,  0, -2, -1,  0,  0, 0,  0,  0,  0,  0,  0,  0,  0 }, 
			{ 0,  0,  0,  0,  0,  0,  0,  0,-3,  3,  0,  0, -2, -1,  0,  0 },
			{ 9, -9,  9, -9,  6,  3, -3, -6, 6, -6, -3,  3,  4,  2,  1,  2 },
			{-6,  6, -6,  6, -4, -2,  2,  4,-3,  3,  3, -3, -2, -1, -1, -2 },
			{ 2, -2,  0,  0,  1,  1,  0,  0, 0,  0,  0,  0,  0,  0,  0,  0 },
			{ 0,  0,  0,  0,  0,  0,  0,  0, 2, -2,  0,  0,  1,  1,  0,  0 }, 
			{-6,  6, -6,  6, -3, -3,  3,  3,-4,  4,  2, -2, -2, -2, -1, -1 },
			{ 4, -4,  4, -4,  2,  2, -2, -2, 2, -2, -2,  2,  1,  1,  1,  1 }
	};
	/**
	 * Returns array[(power
	 * ofx)][(power of y)]
	 */
	public static final double[][] cubicInterpolationCoeffs2D(final double dx, final double dy, 
															final double[] fp, final double[] dfdx, 
															final double[] dfdy, final double[] d2fdxdy) {
		double[][] c = new double[4][4];
		double dxdy = dx*dy;
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				c[i][j] = 0.0;
				int k,l;
				// l is not reset between the four loops, so it walks columns 0 to 15 of the row.
				for (k=0, l=0; k<4; k++, l++) {
					c[i][j] += ainv[i*4+j][l]*fp[k];
				}
				for (k=0; k<4; k++, l++) {
					// Scaling by dx converts a slope per x unit into a slope per cell width: slope
					// 2 with dx = 0.5 becomes 1.
					c[i][j] += ainv[i*4+j][l]*dfdx[k]*dx;
				}
				for (k=0; k<4; k++, l++) {
					c[i][j] += ainv[i*4+j][l]*dfdy[k]*dy;
				}
				for (k=0; k<4; k++, l++) {
					// The mixed derivative scales by both widths.
					c[i][j] += ainv[i*4+j][l]*d2fdxdy[k]*dxdy;
				}
			}
		}
		return c;
	}
	
	/**
	 * Returns the derivatives of a grid cell given the 4 corner points of the grid cell
	 * defined by the two numerical grid points xp and yp, the index of the first point 
	 * in the grid cell.
	 */
	public static final void gridCellDerivatives(final double[] xp, final double[] yp, 
												final double[][] fp, int ix, int iy, 
												final double[] fv, final double[] dfdx, 
												final double[] dfdy, final double[] d2fdxdy) {
		// der is reused for all four corners, so each result is copied out before the next call
		// overwrites it.
		final double[] der = new double[3];
		gridPointDerivatives(xp, yp, fp, ix, iy, der);
		fv[0] = fp[ix][iy];   dfdx[0] = der[0]; dfdy[0] = der[1];     d2fdxdy[0] = der[2];
		gridPointDerivatives(xp, yp, fp, ix+1, iy, der); 
		fv[1] = fp[ix+1][iy]; dfdx[1] = der[0]; dfdy[1] = der[1];     d2fdxdy[1] = der[2];
		gridPointDerivatives(xp, yp, fp, ix+1, iy+1, der);
		fv[2] = fp[ix+1][iy+1]; dfdx[2] = der[0]; dfdy[2] = der[1]; d2fdxdy[2] = der[2];
		gridPointDerivatives(xp, yp, fp, ix, iy+1, der);
		fv[3] = fp[ix][iy+1]; dfdx[3] = der[0]; dfdy[3] = der[1];     d2fdxdy[3] = der[2];
	}
	/**
	 * Returns the derivatives of a grid point given the grid point
	 * defined by the two numerical grid points xp and yp, the index of the grid point
	 *
	 */
	public static final void gridPointDerivatives(final double[] xp, final double[] yp, 
			final double[][] fp, int ix, int iy, double[] der) {
		// One-sided differences at the grid edges, central differences inside. Example with dx = 1
		// and values 1, 4, 9 along x: at the middle point dfdx = (9-1)/2 = 4, at the first point
		// (4-1)/1 = 3.
		final int numx = xp.length;
		final int numy = yp.length;
		final double dx = xp[1]-xp[0];
		final double dy = yp[1]-yp[0];
		double dfdx, dfdy, d2fdxdy;		
		// partial derivatives wrt independent var x at given x, y point
		if (ix == 0) {
			dfdx = (fp[ix+1][iy]-fp[ix][iy])/dx;
		} else if (ix == numx-1) {
			dfdx = (fp[ix][iy]-fp[ix-1][iy])/dx;
		} else {
			dfdx = (fp[ix+1][iy]-fp[ix-1][iy])/(2*dx);
		}
		//  partial derivs wrt indepedent variable y at give x, y point
		if (iy == 0) {
			dfdy = (fp[ix][iy+1]-fp[ix][iy])/dy;
		} else if (iy == numy-1) {
			dfdy = (fp[ix][iy]-fp[ix][iy-1])/dy;
		} else {
			dfdy = (fp[ix][iy+1]-fp[ix][iy-1])/(2*dy);
		}
		// mixed second partial derivs, wrt independent variables x and y
		// can calc same way as thesr other derivs, just treat as two variables			
		if (ix == 0 && iy != numy-1) {
			d2fdxdy = (fp[ix+1][iy+1] - fp[ix][iy+1]
			         - fp[ix+1][iy] + fp[ix][iy])/(dx*dy);
		} else if (ix == 0 && iy == numy-1) {
			d2fdxdy = (fp[ix+1][iy] - fp[ix][iy] 
			         - fp[ix+1][iy-1] + fp[ix][iy-1])/(dx*dy);

		} else if (ix == numx-1 && iy != numy-1) {
			d2fdxdy = (fp[ix][iy+1] - fp[ix-1][iy+1] 
			         - fp[ix][iy] + fp[ix-1][iy])/(dx*dy);
		} else if (ix == numx-1 && iy == numy-1) {
			d2fdxdy = (fp[ix][iy] - fp[ix-1][iy] 
			         - fp[ix][iy-1] + fp[ix-1][iy-1])/(dx*dy);

		} else if (iy == 0) {
			d2fdxdy = (fp[ix+1][iy+1] - fp[ix][iy+1] 
			         - fp[ix+1][iy] + fp[ix][iy])/(dx*dy);
		} else if (iy == numy-1) { 
			d2fdxdy = (fp[ix+1][iy] - fp[ix][iy] 
			         - fp[ix+1][iy-1] + fp[ix][iy-1])/(dx*dy);		
						
		} else { 
			d2fdxdy = (fp[ix+1][iy+1] - fp[ix-1][iy+1] 
			         - fp[ix+1][iy-1] + fp[ix-1][iy-1])/(4*dx*dy);
		}

		der[0] = dfdx;
		der[1] = dfdy;
		der[2] = d2fdxdy;
	}
	/**
	 * @return Returns the xp.
	 */
	public final double[] getxp() {
		return xp;
	}
	/**
	 * @return Returns the yp.
	 */
	public final double[] getyp() {
		return yp;
	}
	/**
	 * @return Returns the fp.
	 */
	public final double[][] getfp() {
		return fp;
	}
	/**
	 * Cached coefficients were built from the old fp, so all of them are discarded.
	 */
	public void setfp(double[][] fp) {
		this.fp = fp;
		// and reset all the cached coeffs since source data changed 
		this.coeffs = new double[numx-1][numy-1][][];
	}
	
}
