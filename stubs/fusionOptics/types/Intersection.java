/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A ray meeting a surface: a node of the ray tree.
 */
package fusionOptics.types;

public class Intersection {
	public Surface surface;
	public double[] pos;
	/** The surface's normal there (pointing to its front) */
	public double[] normal;
	/** The ray that ends here */
	public RaySegment incidentRay;
	/** The rays leaving here, null where there are none */
	public RaySegment transmittedRay, reflectedRay;

	public Intersection(Surface surface, double[] pos, double[] normal, RaySegment incidentRay) {
		this.surface = surface;
		this.pos = pos;
		this.normal = normal;
		this.incidentRay = incidentRay;
	}
}
