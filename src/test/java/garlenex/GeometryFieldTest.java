package garlenex;

import garlenex.differentialgeometry.CartesianGeometry;
import garlenex.differentialgeometry.CylinderGeometry;
import garlenex.differentialgeometry.Geometry;
import garlenex.interfaces.VectorND;
import garlenex.magnetostatics.Magnetostatics;
import junit.framework.TestCase;

/**
 * Magnetostatics fields evaluated through a Geometry, and the coordinate maps of CylinderGeometry.
 */
public class GeometryFieldTest extends TestCase {

	public void testCircularFilamentOnAxisThroughGeometry() {
		double[] centre = { 0.1, -0.2, 0.3 };
		double[] n = { 1 / 3., 2 / 3., 2 / 3. };
		// A unit vector perpendicular to n, to step just off the axis.
		double[] s = { 2 / 3., 1 / 3., -2 / 3. };
		double radius = 0.5, current = 1000;
		VectorND field = Magnetostatics.createMagneticFieldCircularFilament(centre, n, radius, current);
		Geometry g = new CartesianGeometry();
		for (double z : new double[] { -1, 0.3, 20 }) {
			// 1e-4 off the axis takes the elliptic-integral branch; the field there differs from
			// the axis value by far less than the tolerance.
			for (double off : new double[] { 0, 1e-4 }) {
				double[] p = new double[3];
				for (int i = 0; i < 3; i++)
					p[i] = centre[i] + z * n[i] + off * s[i];
				double[] B = g.evalVectorField(field, Geometry.CONTRAVARIANT, Geometry.CONTRAVARIANT, p);
				double expected = 4e-7 * Math.PI * current * radius * radius / (2 * Math.pow(radius * radius + z * z, 1.5));
				double axial = B[0] * n[0] + B[1] * n[1] + B[2] * n[2];
				assertEquals(expected, axial, 1e-6 * expected);
				// Off the axis the radial part is divided by the distance 1e-4, which magnifies
				// rounding; it stays well under a percent.
				for (int i = 0; i < 3; i++)
					assertEquals(0, B[i] - axial * n[i], 1e-2 * expected);
			}
		}
	}

	public void testCircularFilamentVectorPotential() {
		// A normal of length 2 gives the same potential as the unit one, and on the axis A is zero.
		double[] centre = { 0.1, -0.2, 0.3 };
		double[][] p = { { 0.4, 0.1 }, { 0.5, -0.2 }, { 0.6, 1.3 } };
		double[][] A1 = Magnetostatics.vectorPotentialCircularFilament(centre, new double[] { 0, 0, 1 }, 1, 1000, p);
		double[][] A2 = Magnetostatics.vectorPotentialCircularFilament(centre, new double[] { 0, 0, 2 }, 1, 1000, p);
		for (int i = 0; i < 3; i++) {
			assertEquals(A1[i][0], A2[i][0], 1e-12);
			assertEquals(0, A1[i][1], 0);
		}
	}

	public void testSolidArcHalvesMakeTheLoop() {
		// Two half arcs, from r0 and from the opposite point, add up to the full ring, and a thin
		// full ring gives the filament's field and potential.
		double[] c = { 0.1, -0.2, 0.3 }, n = { 0, 0, 1 }, r0 = { 1.1, -0.2, 0.3 }, r0b = { -0.9, -0.2, 0.3 };
		double[][] gl = Algorithms.createGaussLegendrePolesAndWeights(60);
		double[][] p = { { 0.4 }, { 0.5 }, { 0.6 } };
		double[][] B = Magnetostatics.magneticFieldCircularFilament(c, n, 1, 1000, p);
		double[][] A = Magnetostatics.vectorPotentialCircularFilament(c, n, 1, 1000, p);
		double[][] Bfull = Magnetostatics.magneticFieldSolidCircularArc(c, n, r0, 0.01, 0.01, 2 * Math.PI, 1000, gl, p);
		double[][] B1 = Magnetostatics.magneticFieldSolidCircularArc(c, n, r0, 0.01, 0.01, Math.PI, 1000, gl, p);
		double[][] B2 = Magnetostatics.magneticFieldSolidCircularArc(c, n, r0b, 0.01, 0.01, Math.PI, 1000, gl, p);
		double[][] A1 = Magnetostatics.vectorPotentialSolidCircularArc(c, n, r0, 0.01, 0.01, Math.PI, 1000, gl, p);
		double[][] A2 = Magnetostatics.vectorPotentialSolidCircularArc(c, n, r0b, 0.01, 0.01, Math.PI, 1000, gl, p);
		for (int i = 0; i < 3; i++) {
			assertEquals(B[i][0], Bfull[i][0], 1e-8);
			assertEquals(Bfull[i][0], B1[i][0] + B2[i][0], 1e-10);
			assertEquals(A[i][0], A1[i][0] + A2[i][0], 1e-8);
		}
	}

	public void testDipolePotentialAndDivergence() {
		// curl A of the dipole is its field, away from the origin too.
		double[] pos = { 1, 2, 3 }, m = { 0.3, -0.5, 0.8 };
		double[][] p = { { 1.7 }, { 2.4 }, { 2.1 } };
		double[][] curlA = Magnetostatics.curl(Magnetostatics.createVectorPotentialDipole(pos, m), p, 1e-5);
		double[][] B = Magnetostatics.magneticFieldDipole(pos, m, p);
		for (int i = 0; i < 3; i++)
			assertEquals(B[i][0], curlA[i][0], 1e-6 * Math.abs(B[2][0]));
		// (y, z, x) has no divergence.
		assertEquals(0, Magnetostatics.div(x -> new double[][] { x[1], x[2], x[0] }, p, 1e-4)[0], 1e-9);
	}

	public void testLineIntegralAroundPolygonalCircle() {
		// Around a straight wire carrying 1 A the field's line integral is mu0. Six vertices make a
		// closed pentagon; off the origin a vertex at 2 pi would repeat the first one exactly.
		double[][] path = Magnetostatics.createPolygonalCircle(new double[] { 0, 5, 0 }, new double[] { 0, 0, 1 }, new double[] { 1, 5, 0 }, 6);
		VectorND wire = Magnetostatics.createMagneticFieldInfiniteLineFilament(new double[] { 0.1, 5.2, 0 }, new double[] { 0, 0, 1 }, 1);
		assertEquals(4e-7 * Math.PI, Magnetostatics.lineIntegral(wire, path, 20), 1e-9 * 4e-7 * Math.PI);
	}

	public void testCylinderPointToCartesianAndBack() {
		Geometry g = new CylinderGeometry();
		double[] pos = { 2, 2.5, -1.3 };
		double[] xyz = g.toCartesianCoords(pos);
		assertEquals(2 * Math.cos(2.5), xyz[0], 1e-12);
		assertEquals(2 * Math.sin(2.5), xyz[1], 1e-12);
		assertEquals(-1.3, xyz[2], 1e-12);
		double[] back = g.fromCartesianCoords(xyz);
		for (int i = 0; i < 3; i++)
			assertEquals(pos[i], back[i], 1e-12);
		// An angle past pi comes back in (-pi, pi].
		assertEquals(4 - 2 * Math.PI, g.fromCartesianCoords(g.toCartesianCoords(new double[] { 2, 4, 0 }))[1], 1e-12);
	}

	public void testCylinderVolumeElement() {
		// dV = sqrt(det g) du^1 du^2 du^3, and sqrt(det g) = R in cylinder coordinates.
		Geometry g = new CylinderGeometry();
		assertEquals(2 * 0.1 * 0.2 * 0.3, g.dV(new double[][] { { 2 }, { 1 }, { 0 } }, new double[] { 0.1, 0.2, 0.3 })[0], 1e-12);
		// R^ x z^ = -phi^, whose contravariant phi component is -1/R, from either variance.
		double[] at = { 2, 1, 0 };
		assertEquals(-0.5, g.cross(at, new double[] { 1, 0, 0 }, new double[] { 0, 0, 1 }, Geometry.CONTRAVARIANT)[1], 1e-6);
		assertEquals(-2, g.cross(at, new double[] { 1, 0, 0 }, new double[] { 0, 0, 1 }, Geometry.COVARIANT)[1], 1e-6);
	}
}
