/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. An isotropic medium in a magnetic field: the polarisation turns by
 * the Faraday angle V B.dir L along each ray.
 */
package fusionOptics.media;

import fusionOptics.Util;
import fusionOptics.types.Material;
import fusionOptics.types.Medium;
import fusionOptics.types.RaySegment;

public class MediumInMagneticField extends Medium {
	private double[] B;

	/** opticAxes must be null: the stand-in's media are isotropic. B in T. */
	public MediumInMagneticField(Material material, double[][] opticAxes, double temperature, double[] B) {
		super(material, temperature);
		if (opticAxes != null)
			throw new IllegalArgumentException("The fusionOptics stand-in has no anisotropic media");
		this.B = B.clone();
	}

	@Override
	public void propagate(RaySegment ray) {
		super.propagate(ray);
		double ang = material.getVerdetConstant(ray.wavelength) * Util.dot(B, ray.dir) * ray.length;
		double c = Math.cos(ang), s = Math.sin(ang);
		for (double[] e : ray.E1)
			for (int k = 0; k < 2; k++) {
				double eu = e[k], er = e[2 + k];
				e[k] = c * eu - s * er;
				e[2 + k] = s * eu + c * er;
			}
	}
}
