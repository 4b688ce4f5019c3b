/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A flat ring: the surface lies between the hole and the outer radius.
 */
package fusionOptics.surfaces;

import fusionOptics.Util;
import fusionOptics.types.Interface;

public class Iris extends Plane {
	protected double outerRadius, holeRadius;

	public Iris(String name, double[] centre, double[] normal, double outerRadius, double holeRadius, Interface iface) {
		super(name, centre, normal, Util.createPerp(normal), null, null, iface);
		this.outerRadius = outerRadius;
		this.holeRadius = holeRadius;
	}

	@Override
	protected boolean inBounds(double u, double r) {
		double r2 = u * u + r * r;
		return r2 >= holeRadius * holeRadius && r2 <= outerRadius * outerRadius;
	}

	@Override
	public double getBoundarySphereRadius() {
		return outerRadius;
	}

	@Override
	public double[][][] getOutline() {
		return new double[][][] { circle(outerRadius), circle(holeRadius) };
	}
}
