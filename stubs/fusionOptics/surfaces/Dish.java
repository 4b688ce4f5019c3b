/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A spherical cap: centre is its apex, the normal there points to the
 * centre of curvature (at centre + normal * radiusOfCurvature), rimRadius bounds it about the axis.
 * The front is the concave side.
 */
package fusionOptics.surfaces;

import fusionOptics.Util;
import fusionOptics.types.Interface;
import fusionOptics.types.Medium;
import fusionOptics.types.Surface;

import java.util.Arrays;

public class Dish extends Surface {
	protected double[] normal;
	protected double radiusOfCurvature, rimRadius;

	public Dish(String name, double[] centre, double[] normal, double radiusOfCurvature, double rimRadius,
			Medium frontMedium, Medium backMedium, Interface iface) {
		super(name, centre, frontMedium, backMedium, iface);
		this.normal = Util.reNorm(normal);
		this.radiusOfCurvature = radiusOfCurvature;
		this.rimRadius = rimRadius;
	}

	private double[] curvatureCentre() {
		return Util.plus(centre, Util.mul(normal, radiusOfCurvature));
	}

	@Override
	public double[] intersectDistances(double[] start, double[] dir) {
		double[] c = curvatureCentre(), sc = Util.minus(start, c);
		double b = Util.dot(sc, dir), disc = b * b - Util.dot(sc, sc) + radiusOfCurvature * radiusOfCurvature;
		if (disc < 0)
			return new double[0];
		double[] ret = new double[2];
		int n = 0;
		for (double t : new double[] { -b - Math.sqrt(disc), -b + Math.sqrt(disc) }) {
			double[] d = Util.minus(Util.plus(start, Util.mul(dir, t)), centre);
			double along = Util.dot(d, normal);
			if (along < radiusOfCurvature && Util.dot(d, d) - along * along <= rimRadius * rimRadius)
				ret[n++] = t;
		}
		return Arrays.copyOf(ret, n);
	}

	@Override
	public double[] getNormalAt(double[] pos) {
		return Util.reNorm(Util.minus(curvatureCentre(), pos));
	}

	@Override
	public void rotate(double[] point, double[][] matrix) {
		centre = Util.plus(point, Util.mul(matrix, Util.minus(centre, point)));
		normal = Util.mul(matrix, normal);
	}

	@Override
	public double getBoundarySphereRadius() {
		double sag = radiusOfCurvature - Math.sqrt(radiusOfCurvature * radiusOfCurvature - rimRadius * rimRadius);
		return Math.hypot(rimRadius, sag);
	}

	/** The rim and two arcs across it */
	@Override
	public double[][][] getOutline() {
		double sag = radiusOfCurvature - Math.sqrt(radiusOfCurvature * radiusOfCurvature - rimRadius * rimRadius);
		double[] a = Util.createPerp(normal), b = Util.cross(normal, a);
		double[][][] lines = new double[3][][];
		lines[0] = new double[25][];
		for (int i = 0; i <= 24; i++) {
			double[] rim = Util.plus(Util.mul(a, rimRadius * Math.cos(i * Math.PI / 12)), Util.mul(b, rimRadius * Math.sin(i * Math.PI / 12)));
			lines[0][i] = Util.plus(centre, Util.plus(rim, Util.mul(normal, sag)));
		}
		for (int k = 1; k <= 2; k++) {
			double[] v = k == 1 ? a : b;
			lines[k] = new double[9][];
			for (int i = 0; i <= 8; i++) {
				double x = rimRadius * (i / 4.0 - 1);
				double z = radiusOfCurvature - Math.sqrt(radiusOfCurvature * radiusOfCurvature - x * x);
				lines[k][i] = Util.plus(centre, Util.plus(Util.mul(v, x), Util.mul(normal, z)));
			}
		}
		return lines;
	}

	@Override
	public int hashCode() {
		return ((name.hashCode() * 31 + Arrays.hashCode(centre)) * 31 + Arrays.hashCode(normal)) * 31
				+ Double.hashCode(radiusOfCurvature);
	}
}
