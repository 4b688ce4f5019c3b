/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A flat triangle; the normal is (p2 - p1) x (p3 - p2).
 */
package fusionOptics.surfaces;

import fusionOptics.Util;
import fusionOptics.types.Interface;

public class Triangle extends Plane {
	/** Corners in {up, right} plane coordinates */
	protected double[][] corners = new double[3][];

	public Triangle(String name, double[] p1, double[] p2, double[] p3, Interface iface) {
		super(name, Util.mul(Util.plus(p1, Util.plus(p2, p3)), 1.0 / 3),
				Util.cross(Util.minus(p2, p1), Util.minus(p3, p2)), Util.minus(p1, p2), null, null, iface);
		double[][] p = { p1, p2, p3 };
		for (int i = 0; i < 3; i++)
			corners[i] = posXYZToPlaneUR(p[i]);
	}

	@Override
	protected boolean inBounds(double u, double r) {
		int sign = 0;
		for (int i = 0; i < 3; i++) {
			double[] a = corners[i], b = corners[(i + 1) % 3];
			double c = (b[0] - a[0]) * (r - a[1]) - (b[1] - a[1]) * (u - a[0]);
			if (c != 0) {
				if (sign != 0 && Math.signum(c) != sign)
					return false;
				sign = (int) Math.signum(c);
			}
		}
		return true;
	}

	@Override
	public double getBoundarySphereRadius() {
		double r = 0;
		for (double[] c : corners)
			r = Math.max(r, Math.hypot(c[0], c[1]));
		return r;
	}

	@Override
	public double[][][] getOutline() {
		double[][] line = new double[4][];
		for (int i = 0; i < 4; i++)
			line[i] = planeURToXYZ(corners[i % 3][0], corners[i % 3][1]);
		return new double[][][] { line };
	}
}
