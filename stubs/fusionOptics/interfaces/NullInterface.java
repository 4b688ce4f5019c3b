/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Lets every ray pass unchanged; the hit is still recorded.
 */
package fusionOptics.interfaces;

import fusionOptics.types.Interface;
import fusionOptics.types.Intersection;
import fusionOptics.types.Medium;

public class NullInterface extends Interface {
	private static final NullInterface ideal = new NullInterface();

	public static NullInterface ideal() {
		return ideal;
	}

	@Override
	public void calcIntersection(Intersection hit, Medium from, Medium to, boolean traceReflections) {
		hit.transmittedRay = outgoing(hit, hit.incidentRay.dir, 1, 1);
	}
}
