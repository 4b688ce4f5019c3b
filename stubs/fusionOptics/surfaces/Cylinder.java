/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. The side of a cylinder; centre is the middle of its axis. The
 * normal points outwards.
 */
package fusionOptics.surfaces;

import fusionOptics.Util;
import fusionOptics.types.Interface;
import fusionOptics.types.Surface;

import java.util.Arrays;

public class Cylinder extends Surface {
	protected double[] axis;
	protected double radius, length;
	private int nAround = 12, nAlong = 2;

	public Cylinder(String name, double[] centre, double[] axis, double radius, double length, Interface iface) {
		super(name, centre, null, null, iface);
		this.axis = Util.reNorm(axis);
		this.radius = radius;
		this.length = length;
	}

	/** How it is drawn: lines along it at nAround points of each of nAlong circles */
	public void setDrawingDetails(int nAround, int nAlong) {
		this.nAround = nAround;
		this.nAlong = nAlong;
	}

	@Override
	public double[] intersectDistances(double[] start, double[] dir) {
		double[] sc = Util.minus(start, centre);
		double[] dp = Util.minus(dir, Util.mul(axis, Util.dot(dir, axis)));
		double[] sp = Util.minus(sc, Util.mul(axis, Util.dot(sc, axis)));
		double a = Util.dot(dp, dp), b = Util.dot(dp, sp), disc = b * b - a * (Util.dot(sp, sp) - radius * radius);
		if (a == 0 || disc < 0)
			return new double[0];
		double[] ret = new double[2];
		int n = 0;
		for (double t : new double[] { (-b - Math.sqrt(disc)) / a, (-b + Math.sqrt(disc)) / a })
			if (Math.abs(Util.dot(sc, axis) + t * Util.dot(dir, axis)) <= length / 2)
				ret[n++] = t;
		return Arrays.copyOf(ret, n);
	}

	@Override
	public double[] getNormalAt(double[] pos) {
		double[] d = Util.minus(pos, centre);
		return Util.reNorm(Util.minus(d, Util.mul(axis, Util.dot(d, axis))));
	}

	@Override
	public void rotate(double[] point, double[][] matrix) {
		centre = Util.plus(point, Util.mul(matrix, Util.minus(centre, point)));
		axis = Util.mul(matrix, axis);
	}

	@Override
	public double getBoundarySphereRadius() {
		return Math.hypot(radius, length / 2);
	}

	@Override
	public double[][][] getOutline() {
		double[] a = Util.createPerp(axis), b = Util.cross(axis, a);
		double[][][] lines = new double[nAlong + nAround][][];
		for (int j = 0; j < nAlong; j++) {
			double l = nAlong == 1 ? 0 : length * (j / (nAlong - 1.0) - 0.5);
			lines[j] = new double[nAround + 1][];
			for (int i = 0; i <= nAround; i++)
				lines[j][i] = point(a, b, 2 * Math.PI * i / nAround, l);
		}
		for (int i = 0; i < nAround; i++)
			lines[nAlong + i] = new double[][] { point(a, b, 2 * Math.PI * i / nAround, -length / 2),
					point(a, b, 2 * Math.PI * i / nAround, length / 2) };
		return lines;
	}

	private double[] point(double[] a, double[] b, double ang, double l) {
		return Util.plus(centre, Util.plus(Util.mul(axis, l),
				Util.plus(Util.mul(a, radius * Math.cos(ang)), Util.mul(b, radius * Math.sin(ang)))));
	}

	@Override
	public int hashCode() {
		return ((name.hashCode() * 31 + Arrays.hashCode(centre)) * 31 + Arrays.hashCode(axis)) * 31
				+ Double.hashCode(radius * 7 + length);
	}
}
