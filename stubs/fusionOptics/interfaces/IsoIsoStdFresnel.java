/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. As IsoIsoInterface, with the s and p amplitudes of Fresnel's
 * equations for the transmitted ray and, when reflections are traced, the reflected one.
 */
package fusionOptics.interfaces;

import fusionOptics.types.Intersection;

public class IsoIsoStdFresnel extends IsoIsoInterface {
	private static final IsoIsoStdFresnel ideal = new IsoIsoStdFresnel();

	public static IsoIsoStdFresnel ideal() {
		return ideal;
	}

	@Override
	protected void transmit(Intersection hit, double[] t, double n1, double n2, double cosI, double cosT,
			boolean traceReflections) {
		double s = n1 * cosI + n2 * cosT, p = n2 * cosI + n1 * cosT;
		// amplitudes scaled so that squared they give the transmitted intensity
		double f = Math.sqrt(n2 * cosT / (n1 * cosI));
		hit.transmittedRay = outgoing(hit, t, f * 2 * n1 * cosI / s, f * 2 * n1 * cosI / p);
		if (traceReflections)
			hit.reflectedRay = outgoing(hit, reflectedDir(hit), (n1 * cosI - n2 * cosT) / s, (n2 * cosI - n1 * cosT) / p);
	}
}
