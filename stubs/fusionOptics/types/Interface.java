/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. What happens to a ray at a surface.
 */
package fusionOptics.types;

import fusionOptics.Util;

public abstract class Interface {

	/**
	 * Sets hit's transmittedRay and/or reflectedRay for the ray arriving from the medium 'from'
	 * towards 'to'. Partial reflections are made only when traceReflections is set.
	 */
	public abstract void calcIntersection(Intersection hit, Medium from, Medium to, boolean traceReflections);

	protected static double index(Medium m, double wavelength) {
		return m == null ? 1.0 : m.getRefractiveIndex(wavelength);
	}

	/** The normal at the hit turned towards the side the ray comes from */
	protected static double[] incidentSideNormal(Intersection hit) {
		double[] n = hit.normal;
		return Util.dot(hit.incidentRay.dir, n) < 0 ? n : Util.mul(n, -1);
	}

	/**
	 * A ray leaving the hit along newDir whose field is the incident one with its s part
	 * (perpendicular to the plane of incidence) scaled by as and its p part by ap. The
	 * polarisation frame is carried along: s stays, the incident p direction becomes the new one.
	 */
	protected static RaySegment outgoing(Intersection hit, double[] newDir, double as, double ap) {
		RaySegment in = hit.incidentRay;
		double[] d = in.dir, up = in.up, right = in.right();
		double[] s = Util.cross(d, hit.normal);
		s = Util.length(s) < 1e-12 ? up : Util.reNorm(s);
		double[] pIn = Util.cross(d, s), pOut = Util.cross(newDir, s);
		double us = Util.dot(up, s), up_ = Util.dot(up, pIn), rs = Util.dot(right, s), rp = Util.dot(right, pIn);

		RaySegment out = new RaySegment();
		out.startPos = hit.pos.clone();
		out.dir = newDir;
		out.up = Util.reNorm(Util.plus(Util.mul(s, us), Util.mul(pOut, up_)));
		out.wavelength = in.wavelength;
		out.length = Double.POSITIVE_INFINITY;
		out.startHit = hit;
		out.E0 = new double[in.E1.length][4];
		for (int i = 0; i < in.E1.length; i++) {
			double[] E = in.E1[i];
			for (int c = 0; c < 2; c++) { // real and imaginary parts
				double Es = (E[c] * us + E[2 + c] * rs) * as, Ep = (E[c] * up_ + E[2 + c] * rp) * ap;
				out.E0[i][c] = Es * us + Ep * up_;
				out.E0[i][2 + c] = Es * rs + Ep * rp;
			}
		}
		return out;
	}

	/** Mirror direction of the incident ray */
	protected static double[] reflectedDir(Intersection hit) {
		double[] d = hit.incidentRay.dir;
		return Util.reNorm(Util.minus(d, Util.mul(hit.normal, 2 * Util.dot(d, hit.normal))));
	}
}
