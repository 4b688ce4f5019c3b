/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. An isotropic, lossless medium of one material.
 */
package fusionOptics.types;

public class Medium {
	protected Material material;
	/** K, kept as given: the stand-in's materials do not depend on it */
	protected double temperature;

	public Medium(Material material) {
		this(material, 300);
	}

	protected Medium(Material material, double temperature) {
		this.material = material;
		this.temperature = temperature;
	}

	public double getRefractiveIndex(double wavelength) {
		return material.getRefractiveIndex(wavelength);
	}

	/** Sets ray.E1, the polarisation at the end of the ray after ray.length in this medium */
	public void propagate(RaySegment ray) {
		ray.E1 = Pol.copy(ray.E0);
	}
}
