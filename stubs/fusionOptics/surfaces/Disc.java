/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A flat disc.
 */
package fusionOptics.surfaces;

import fusionOptics.Util;
import fusionOptics.types.Interface;
import fusionOptics.types.Medium;

public class Disc extends Plane {
	protected double radius;

	public Disc(String name, double[] centre, double[] normal, double radius, Medium frontMedium, Medium backMedium,
			Interface iface) {
		super(name, centre, normal, Util.createPerp(normal), frontMedium, backMedium, iface);
		this.radius = radius;
	}

	@Override
	protected boolean inBounds(double u, double r) {
		return u * u + r * r <= radius * radius;
	}

	@Override
	public double getBoundarySphereRadius() {
		return radius;
	}

	@Override
	public double[][][] getOutline() {
		return new double[][][] { circle(radius) };
	}
}
