/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Stops every ray that hits it.
 */
package fusionOptics.interfaces;

import fusionOptics.types.Interface;
import fusionOptics.types.Intersection;
import fusionOptics.types.Medium;

public class Absorber extends Interface {
	private static final Absorber ideal = new Absorber();

	public static Absorber ideal() {
		return ideal;
	}

	@Override
	public void calcIntersection(Intersection hit, Medium from, Medium to, boolean traceReflections) {
	}
}
