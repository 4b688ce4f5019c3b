/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Vector helpers on double[3] and whole-element rotations.
 */
package fusionOptics;

import fusionOptics.types.Element;

public class Util {

	public static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	public static double length(double[] a) {
		return Math.sqrt(dot(a, a));
	}

	/** a scaled to unit length (a new array) */
	public static double[] reNorm(double[] a) {
		return mul(a, 1.0 / length(a));
	}

	public static double[] plus(double[] a, double[] b) {
		return new double[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] };
	}

	public static double[] minus(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	public static double[] mul(double[] a, double s) {
		return new double[] { a[0] * s, a[1] * s, a[2] * s };
	}

	/** A unit vector perpendicular to a */
	public static double[] createPerp(double[] a) {
		double[] other = Math.abs(a[0]) < 0.9 * length(a) ? new double[] { 1, 0, 0 } : new double[] { 0, 1, 0 };
		return reNorm(cross(a, other));
	}

	/** m.v */
	public static double[] mul(double[][] m, double[] v) {
		return new double[] { dot(m[0], v), dot(m[1], v), dot(m[2], v) };
	}

	/** Rotates the element by the angle (right-handed) about the y axis through centre */
	public static void rotateOnY(Element e, double[] centre, double ang) {
		double c = Math.cos(ang), s = Math.sin(ang);
		e.rotate(centre, new double[][] { { c, 0, s }, { 0, 1, 0 }, { -s, 0, c } });
	}

	/** Rotates the element by the angle (right-handed) about the z axis through centre */
	public static void rotateOnZ(Element e, double[] centre, double ang) {
		double c = Math.cos(ang), s = Math.sin(ang);
		e.rotate(centre, new double[][] { { c, -s, 0 }, { s, c, 0 }, { 0, 0, 1 } });
	}
}
