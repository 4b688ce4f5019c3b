/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Polarisation state helpers; a state is {Re Eu, Im Eu, Re Er, Im Er}.
 */
package fusionOptics.types;

import fusionOptics.Util;
import fusionOptics.surfaces.Plane;

public class Pol {

	/** The library keeps a pool of state arrays to reuse; this stand-in allocates, so there is nothing to hand back */
	public static void recoverAll() {
	}

	public static double[][] copy(double[][] E) {
		double[][] c = new double[E.length][];
		for (int i = 0; i < E.length; i++)
			c[i] = E[i].clone();
		return c;
	}

	public static double intensity(double[] E) {
		return E[0] * E[0] + E[1] * E[1] + E[2] * E[2] + E[3] * E[3];
	}

	/** Angle of the polarisation ellipse's major axis from up towards right */
	public static double psi(double[] E) {
		double s1 = E[0] * E[0] + E[1] * E[1] - E[2] * E[2] - E[3] * E[3];
		double s2 = 2 * (E[0] * E[2] + E[1] * E[3]);
		return 0.5 * Math.atan2(s2, s1);
	}

	/** Ellipticity angle (0 linear, +-pi/4 circular) */
	public static double chi(double[] E) {
		double s3 = 2 * (E[1] * E[2] - E[0] * E[3]);
		return 0.5 * Math.asin(Math.max(-1, Math.min(1, s3 / intensity(E))));
	}

	/**
	 * The states of the ray arriving at the hit (or, if useTransmitted, of the ray leaving it)
	 * projected onto the hit plane's up and right, as seen by the plane.
	 */
	public static double[][] projectToPlanesView(Intersection hit, boolean useTransmitted) {
		RaySegment ray = useTransmitted ? hit.transmittedRay : hit.incidentRay;
		double[][] E = useTransmitted ? ray.E0 : ray.E1;
		Plane plane = (Plane) hit.surface;
		double[] U = plane.getUp(), R = plane.getRight(), u = ray.up, r = ray.right();
		double uu = Util.dot(u, U), ru = Util.dot(r, U), ur = Util.dot(u, R), rr = Util.dot(r, R);
		double[][] ret = new double[E.length][4];
		for (int i = 0; i < E.length; i++)
			for (int k = 0; k < 2; k++) {
				ret[i][k] = E[i][k] * uu + E[i][2 + k] * ru;
				ret[i][2 + k] = E[i][k] * ur + E[i][2 + k] * rr;
			}
		return ret;
	}
}
