package garlenex.differentialgeometry;

/**
 * Very simple geometry based on cartesian coordinate system (or any
 * orthogonal, right-handed, non-curved coordinate system).
 *
 */
public class CartesianGeometry extends GeometryImpl {

	/**
	 * The identity matrix is its own inverse, so this one table serves as both the covariant and
	 * the contravariant metric.
	 */
	private static double[][] metric = {{1,0,0},{0,1,0},{0,0,1}};

	/**
	 * Compute metric coefficient from metric tensor; does not depend on position.
	 *
	 * @param atCoords Position to evaluate at;
	 * @param i i-th diagonal matrix 0..2
	 * @param j j-th diagonal matrix 0..2
	 * @param coOrContra Covariant or contravariant metric, value 0/1
	 * @return Metric coefficient g_ij (unit vectors' length) (dx^i/du^i)^2.
	 */
	@Override
	public double metricCoefficient(final double[] atCoords, int i, int j, int coOrContra) {
		// Position and coOrContra do not affect the result, because the metric is the same
		// identity everywhere and for both flavors.
		return metric[i][j];
	}

	/**
	 * Convert given coordinates (given in u^i coordinate units) into cartesian x, y, z coordinate
	 * units. Does no transformation; but clones the coordinates.
	 *
	 * @param coords	(u^i)
	 * @return (x, y, z)
	 */
	@Override
	public double[] toCartesianCoords(double[] coords) {
		// A copy is returned so that changing the result never changes the caller's input array.
		return coords.clone();
	}

	/**
	 * Convert from cartesian coordinates to coordinates (u^i) of this geometry. In
	 * this case there is no transformation.
	 *
	 * @param coordsXYZ The x, y, z cartesian coordinates.
	 * @return (u^i) coordinates of the grid.
	 */
	@Override
	public double[] fromCartesianCoords(double[] coordsXYZ) {
		return coordsXYZ.clone();
	}

	/**
	 * Get number of dimensions.
	 *
	 * @return 3.
	 */
	@Override
	public int dim() {
		return 3;
	}

}
