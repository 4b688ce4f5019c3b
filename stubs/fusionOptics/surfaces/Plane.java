/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A flat surface with a centre, a normal and an up direction; its
 * right is normal x up. Subclasses bound it.
 */
package fusionOptics.surfaces;

import fusionOptics.Util;
import fusionOptics.types.Interface;
import fusionOptics.types.Medium;
import fusionOptics.types.Surface;

import java.util.Arrays;

public abstract class Plane extends Surface {
	protected double[] normal, up;

	public Plane(String name, double[] centre, double[] normal, double[] up, Medium frontMedium, Medium backMedium,
			Interface iface) {
		super(name, centre, frontMedium, backMedium, iface);
		this.normal = Util.reNorm(normal);
		setUp(up);
	}

	/** Whether the point at (up, right) plane coordinates belongs to the surface */
	protected abstract boolean inBounds(double u, double r);

	@Override
	public double[] intersectDistances(double[] start, double[] dir) {
		double dn = Util.dot(dir, normal);
		if (dn == 0)
			return new double[0];
		double t = Util.dot(Util.minus(centre, start), normal) / dn;
		double[] ur = posXYZToPlaneUR(Util.plus(start, Util.mul(dir, t)));
		return inBounds(ur[0], ur[1]) ? new double[] { t } : new double[0];
	}

	@Override
	public double[] getNormalAt(double[] pos) {
		return normal;
	}

	/** {up, right} coordinates of the point relative to the centre */
	public double[] posXYZToPlaneUR(double[] pos) {
		double[] d = Util.minus(pos, centre);
		return new double[] { Util.dot(d, up), Util.dot(d, getRight()) };
	}

	/** {right, up} coordinates of the point relative to the centre */
	public double[] posXYZToPlaneRU(double[] pos) {
		double[] ur = posXYZToPlaneUR(pos);
		return new double[] { ur[1], ur[0] };
	}

	/** The point at {up, right} plane coordinates */
	protected double[] planeURToXYZ(double u, double r) {
		return Util.plus(centre, Util.plus(Util.mul(up, u), Util.mul(getRight(), r)));
	}

	/** A circle of radius rad about the centre */
	protected double[][] circle(double rad) {
		double[][] c = new double[25][];
		for (int i = 0; i <= 24; i++)
			c[i] = planeURToXYZ(rad * Math.cos(i * Math.PI / 12), rad * Math.sin(i * Math.PI / 12));
		return c;
	}

	public double[] getCentre() {
		return centre;
	}

	public void setCentre(double[] centre) {
		this.centre = centre.clone();
	}

	public double[] getNormal() {
		return normal;
	}

	/** Sets the normal; up is kept as near as it can be, perpendicular to it */
	public void setNormal(double[] normal) {
		this.normal = Util.reNorm(normal);
		setUp(up);
	}

	public double[] getUp() {
		return up;
	}

	/** Sets up, made perpendicular to the normal */
	public void setUp(double[] up) {
		this.up = Util.reNorm(Util.minus(up, Util.mul(normal, Util.dot(up, normal))));
	}

	public double[] getRight() {
		return Util.cross(normal, up);
	}

	@Override
	public void rotate(double[] point, double[][] matrix) {
		centre = Util.plus(point, Util.mul(matrix, Util.minus(centre, point)));
		normal = Util.mul(matrix, normal);
		up = Util.mul(matrix, up);
	}

	@Override
	public int hashCode() {
		return ((name.hashCode() * 31 + Arrays.hashCode(centre)) * 31 + Arrays.hashCode(normal)) * 31 + Arrays.hashCode(up);
	}
}
