/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A rectangle: height along up, width along right.
 */
package fusionOptics.surfaces;

import fusionOptics.Util;
import fusionOptics.types.Interface;
import fusionOptics.types.Medium;

public class Square extends Plane {
	protected double height, width;

	public Square(String name, double[] centre, double[] normal, double[] up, double height, double width,
			Interface iface) {
		this(name, centre, normal, up, height, width, null, null, iface);
	}

	public Square(String name, double[] centre, double[] normal, double[] up, double height, double width,
			Medium frontMedium, Medium backMedium, Interface iface) {
		super(name, centre, normal, up, frontMedium, backMedium, iface);
		this.height = height;
		this.width = width;
	}

	/** From three corners: p1 to p2 along one edge (up is p1 - p2), p2 to p3 along the next */
	public Square(String name, double[] p1, double[] p2, double[] p3, Interface iface) {
		this(name, p1, p2, p3, null, null, iface);
	}

	/** From three corners, as above; the normal is (p2 - p1) x (p3 - p2) */
	public Square(String name, double[] p1, double[] p2, double[] p3, Medium frontMedium, Medium backMedium,
			Interface iface) {
		this(name, Util.mul(Util.plus(p1, p3), 0.5), Util.cross(Util.minus(p2, p1), Util.minus(p3, p2)),
				Util.minus(p1, p2), Util.length(Util.minus(p1, p2)), Util.length(Util.minus(p3, p2)),
				frontMedium, backMedium, iface);
	}

	@Override
	protected boolean inBounds(double u, double r) {
		return Math.abs(u) <= height / 2 && Math.abs(r) <= width / 2;
	}

	@Override
	public double getBoundarySphereRadius() {
		return 0.5 * Math.sqrt(height * height + width * width);
	}

	@Override
	public double[][][] getOutline() {
		double h = height / 2, w = width / 2;
		return new double[][][] { { planeURToXYZ(h, w), planeURToXYZ(h, -w), planeURToXYZ(-h, -w),
				planeURToXYZ(-h, w), planeURToXYZ(h, w) } };
	}
}
