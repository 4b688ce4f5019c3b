/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Between two isotropic media: refraction by Snell's law with the
 * media's indices, without loss; total internal reflection where Snell's law has no solution (its
 * phase shifts left out).
 */
package fusionOptics.interfaces;

import fusionOptics.Util;
import fusionOptics.types.Interface;
import fusionOptics.types.Intersection;
import fusionOptics.types.Medium;

public class IsoIsoInterface extends Interface {
	private static final IsoIsoInterface ideal = new IsoIsoInterface();

	public static IsoIsoInterface ideal() {
		return ideal;
	}

	@Override
	public void calcIntersection(Intersection hit, Medium from, Medium to, boolean traceReflections) {
		double n1 = index(from, hit.incidentRay.wavelength), n2 = index(to, hit.incidentRay.wavelength);
		double[] m = incidentSideNormal(hit), d = hit.incidentRay.dir;
		double cosI = -Util.dot(d, m), eta = n1 / n2, k = 1 - eta * eta * (1 - cosI * cosI);
		if (k < 0) {
			hit.reflectedRay = outgoing(hit, reflectedDir(hit), 1, 1);
			return;
		}
		double cosT = Math.sqrt(k);
		double[] t = Util.reNorm(Util.plus(Util.mul(d, eta), Util.mul(m, eta * cosI - cosT)));
		transmit(hit, t, n1, n2, cosI, cosT, traceReflections);
	}

	/** Sets the transmitted ray (and, for partial reflection, the reflected one) */
	protected void transmit(Intersection hit, double[] t, double n1, double n2, double cosI, double cosT,
			boolean traceReflections) {
		hit.transmittedRay = outgoing(hit, t, 1, 1);
	}
}
