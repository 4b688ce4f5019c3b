/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A straight piece of a ray, with the polarisation states it carries.
 * Each state is {Re Eu, Im Eu, Re Er, Im Er}: the field along up and along right = dir x up.
 */
package fusionOptics.types;

import fusionOptics.Util;
import fusionOptics.collection.IntersectionProcessor;

import java.util.ArrayList;
import java.util.List;

public class RaySegment {
	public double[] startPos, dir, up;
	public double length = Double.POSITIVE_INFINITY;
	public double wavelength;
	/** Polarisation states at the start and at the end of the segment */
	public double[][] E0, E1;
	/** Where the segment starts (null for the first) and ends (null if it hits nothing) */
	public Intersection startHit, endHit;

	public double[] right() {
		return Util.cross(dir, up);
	}

	/** Turns the polarisation frame to the given up (made perpendicular to dir), keeping the fields */
	public void rotatePolRefFrame(double[] newUp) {
		double[] u = Util.reNorm(Util.minus(newUp, Util.mul(dir, Util.dot(newUp, dir))));
		double c = Util.dot(u, up), s = Util.dot(u, right());
		for (double[][] E : new double[][][] { E0, E1 }) {
			if (E == null)
				continue;
			for (double[] e : E)
				for (int k = 0; k < 2; k++) {
					double eu = e[k], er = e[2 + k];
					e[k] = c * eu + s * er;
					e[2 + k] = -s * eu + c * er;
				}
		}
		up = u;
	}

	/** Mean intensity of the states at the end of the segment */
	public double endIntensity() {
		double sum = 0;
		for (double[] e : E1)
			sum += Pol.intensity(e);
		return sum / E1.length;
	}

	/** Every hit on the surface in the ray tree from this segment on */
	public List<Intersection> getIntersections(Surface surface) {
		List<Intersection> ret = new ArrayList<Intersection>();
		addIntersections(surface, ret);
		return ret;
	}

	private void addIntersections(Surface surface, List<Intersection> ret) {
		if (endHit == null)
			return;
		if (endHit.surface == surface)
			ret.add(endHit);
		if (endHit.transmittedRay != null)
			endHit.transmittedRay.addIntersections(surface, ret);
		if (endHit.reflectedRay != null)
			endHit.reflectedRay.addIntersections(surface, ret);
	}

	/** The latest hit on the surface before this segment, going back along the ray, or null */
	public Intersection findFirstEarlierIntersection(Surface surface) {
		for (Intersection hit = startHit; hit != null; hit = hit.incidentRay.startHit)
			if (hit.surface == surface)
				return hit;
		return null;
	}

	/** Hands each hit on the surface in the ray tree to each processor */
	public void processIntersections(Surface surface, IntersectionProcessor[] procs) {
		for (Intersection hit : getIntersections(surface))
			for (IntersectionProcessor p : procs)
				p.nextIntersection(hit);
	}
}
