/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Something that is handed hits one by one.
 */
package fusionOptics.collection;

import fusionOptics.types.Intersection;

public interface IntersectionProcessor {
	void nextIntersection(Intersection hit);
}
