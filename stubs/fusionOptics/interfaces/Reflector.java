/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A metal mirror: reflects with the phases of a perfect conductor
 * (s part flipped), keeping 1 - absorption of the intensity.
 */
package fusionOptics.interfaces;

import fusionOptics.Util;
import fusionOptics.types.Interface;
import fusionOptics.types.Intersection;
import fusionOptics.types.Medium;

public class Reflector extends Interface {
	private double absorption;
	private boolean bothSides;

	/** Rays hitting the back are absorbed unless bothSides */
	public Reflector(double absorption, boolean bothSides) {
		this.absorption = absorption;
		this.bothSides = bothSides;
	}

	@Override
	public void calcIntersection(Intersection hit, Medium from, Medium to, boolean traceReflections) {
		if (!bothSides && Util.dot(hit.incidentRay.dir, hit.normal) > 0)
			return;
		double a = Math.sqrt(1 - absorption);
		hit.reflectedRay = outgoing(hit, reflectedDir(hit), -a, a);
	}
}
