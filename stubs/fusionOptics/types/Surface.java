/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A surface between a front medium (the side its normal points to)
 * and a back medium, with the interface that decides what a ray hitting it does. A null medium
 * is vacuum.
 */
package fusionOptics.types;

import fusionOptics.Util;

public abstract class Surface extends Element {
	protected Medium frontMedium, backMedium;
	protected Interface iface;
	/** The point the surface is placed by, which shift moves */
	protected double[] centre;

	public Surface(String name, double[] centre, Medium frontMedium, Medium backMedium, Interface iface) {
		super(name);
		this.centre = centre.clone();
		this.frontMedium = frontMedium;
		this.backMedium = backMedium;
		this.iface = iface;
	}

	@Override
	public void shift(double[] dX) {
		centre = Util.plus(centre, dX);
	}

	@Override
	public double[] getBoundarySphereCentre() {
		return centre;
	}

	/** Distances along the line (start, unit dir) at which it meets the bounded surface */
	public abstract double[] intersectDistances(double[] start, double[] dir);

	/** The unit normal at a point of the surface (pointing to the front) */
	public abstract double[] getNormalAt(double[] pos);

	/** Polylines (each double[n][3]) outlining the surface, for drawing */
	public abstract double[][][] getOutline();

	public Interface getInterface() {
		return iface;
	}

	public void setInterface(Interface iface) {
		this.iface = iface;
	}

	public Medium getFrontMedium() {
		return frontMedium;
	}

	public void setFrontMedium(Medium frontMedium) {
		this.frontMedium = frontMedium;
	}

	public Medium getBackMedium() {
		return backMedium;
	}

	public void setBackMedium(Medium backMedium) {
		this.backMedium = backMedium;
	}
}
