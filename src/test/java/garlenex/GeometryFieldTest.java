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
	}
}
