/*
 * Maps cylindrical coordinates (R, phi, Z) to and from Cartesian ones, and gives the diagonal
 * metric, in which only the phi entry depends on R. The contravariant basis comes from handing the
 * covariant basis to flipCartesianBasis.
 */
package garlenex.differentialgeometry;

/**
 * Represents 3D cylinder grid geometry.
 *
 */
public class CylinderGeometry extends GeometryImpl {

	@Override
	public double[][] metricTensor(double[] atCoords, int metricCoOrContra) {
		double R = atCoords[0];
		double[][] g = new double[3][3];
		g[0][0] = 1;
		// The phi entry is R squared for covariant and its inverse otherwise, e.g. 4 or 0.25 at
		// R=2.
		g[1][1] = metricCoOrContra==COVARIANT ? R*R : 1/(R*R);
		g[2][2] = 1;
		return g;
	}

	@Override
	public double metricCoefficient(double[] atCoords, int i, int j, int coOrContra) {
		double R = atCoords[0];
		// Off-diagonal entries are 0; diagonal entries are 1 except index 1 (phi).
		return i==j ? (i==1 ? (coOrContra==COVARIANT ? R*R : 1/(R*R)) : 1) : 0;
	}

	@Override
	public double[][] cartesianBasisVectors(double[] pos, final int coOrContra) {
        double R = pos[0], phi = pos[1], Z = pos[2];

		// Rows are the derivatives of (x, y, z) with respect to R, phi and Z; the phi row has
		// length R.
		double[][] coBasis = new double[][] {
				{Math.cos(phi), Math.sin(phi), 0 },
				{-R*Math.sin(phi), R*Math.cos(phi), 0},
				{0, 0, 1} };
		if (coOrContra==COVARIANT)
			return coBasis;
		else
			return flipCartesianBasis(pos, CONTRAVARIANT, coBasis);
	}

	@Override
	public double[] toCartesianCoords(final double[] coords) {
		double R = coords[0], phi = coords[1], Z = coords[2];

		return new double[] {
				R * Math.cos(phi),
				R * Math.sin(phi),
				Z
		}; 
	}

	@Override
	public double[] fromCartesianCoords(double[] coordsXYZ) {
		double x = coordsXYZ[0], y = coordsXYZ[1], z = coordsXYZ[2];
		// Cylindrical coordinates (R, phi, z) from cartesian (x, y, z)
		double R = Math.sqrt( x * x + y * y );
		// atan2 returns phi in (-pi, pi], so phi=3pi/2 round-trips to -pi/2.
		double phi = Math.atan2(y, x);
		return new double[]{ R, phi, z };
	}

	@Override
	public int dim() {
		return 3;
	}
}
