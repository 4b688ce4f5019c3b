/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Traces straight rays through the surfaces of an optic, building the
 * ray tree of hits.
 */
package fusionOptics.tracer;

import fusionOptics.Util;
import fusionOptics.types.Element;
import fusionOptics.types.Intersection;
import fusionOptics.types.Medium;
import fusionOptics.types.Optic;
import fusionOptics.types.Pol;
import fusionOptics.types.RaySegment;
import fusionOptics.types.Surface;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import lanvaVio.RandomManager;

public class Tracer {
	/** Hits nearer than this (m) to a segment's start are not taken */
	private static final double minDistance = 1e-9;

	/**
	 * Follows the ray and every ray it makes through the optic's surfaces, at most maxHits deep,
	 * leaving out rays whose intensity is below minIntensity; partial reflections only if
	 * traceReflections.
	 */
	public static void trace(Element optic, RaySegment ray, int maxHits, double minIntensity, boolean traceReflections) {
		List<Surface> surfaces = optic instanceof Optic ? ((Optic) optic).getSurfaces()
				: Collections.singletonList((Surface) optic);
		Deque<Object[]> todo = new ArrayDeque<Object[]>();
		todo.push(new Object[] { ray, 0 });
		while (!todo.isEmpty()) {
			Object[] next = todo.pop();
			RaySegment seg = (RaySegment) next[0];
			int depth = (Integer) next[1];
			seg.dir = Util.reNorm(seg.dir);

			Surface hitSurface = null;
			double tMin = Double.POSITIVE_INFINITY;
			for (Surface s : surfaces)
				for (double t : s.intersectDistances(seg.startPos, seg.dir))
					if (t > minDistance && t < tMin) {
						tMin = t;
						hitSurface = s;
					}
			seg.length = tMin;
			if (hitSurface == null) {
				seg.E1 = Pol.copy(seg.E0);
				continue;
			}
			double[] pos = Util.plus(seg.startPos, Util.mul(seg.dir, tMin));
			Intersection hit = new Intersection(hitSurface, pos, hitSurface.getNormalAt(pos), seg);
			seg.endHit = hit;
			boolean fromFront = Util.dot(seg.dir, hit.normal) < 0;
			Medium from = fromFront ? hitSurface.getFrontMedium() : hitSurface.getBackMedium();
			Medium to = fromFront ? hitSurface.getBackMedium() : hitSurface.getFrontMedium();
			if (from == null)
				seg.E1 = Pol.copy(seg.E0);
			else
				from.propagate(seg);

			if (depth >= maxHits || hitSurface.getInterface() == null)
				continue;
			hitSurface.getInterface().calcIntersection(hit, from, to, traceReflections);
			if (hit.reflectedRay != null && intensity(hit.reflectedRay) < minIntensity)
				hit.reflectedRay = null;
			if (hit.transmittedRay != null && intensity(hit.transmittedRay) < minIntensity)
				hit.transmittedRay = null;
			for (RaySegment child : new RaySegment[] { hit.reflectedRay, hit.transmittedRay })
				if (child != null)
					todo.push(new Object[] { child, depth + 1 });
		}
	}

	private static double intensity(RaySegment ray) {
		double sum = 0;
		for (double[] e : ray.E0)
			sum += Pol.intensity(e);
		return sum / ray.E0.length;
	}

	/** A random unit direction from start into the cone that holds the target's bounding sphere */
	public static double[] generateRandomRayTowardSurface(double[] start, Element target) {
		return generateRandomRayTowardSurface(RandomManager.instance(), start, target);
	}

	public static double[] generateRandomRayTowardSurface(RandomManager rand, double[] start, Element target) {
		double[] axis = Util.minus(target.getBoundarySphereCentre(), start);
		double d = Util.length(axis), r = target.getBoundarySphereRadius();
		axis = Util.mul(axis, 1 / d);
		double cosMax = r >= d ? -1 : Math.sqrt(1 - r * r / (d * d));
		double cosT = rand.nextUniform(cosMax, 1), sinT = Math.sqrt(1 - cosT * cosT);
		double phi = rand.nextUniform(0, 2 * Math.PI);
		double[] a = Util.createPerp(axis), b = Util.cross(axis, a);
		return Util.plus(Util.mul(axis, cosT),
				Util.plus(Util.mul(a, sinT * Math.cos(phi)), Util.mul(b, sinT * Math.sin(phi))));
	}
}
