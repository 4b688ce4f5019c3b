/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. An isotropic optical material.
 */
package fusionOptics.types;

public abstract class Material {

	/** Refractive index at the wavelength (m) */
	public abstract double getRefractiveIndex(double wavelength);

	/** Verdet constant (rad / (T m)) at the wavelength (m); none unless a material says so */
	public double getVerdetConstant(double wavelength) {
		return 0;
	}

	/** Sellmeier's n^2 = 1 + sum B l^2 / (l^2 - C), l in um */
	protected static double sellmeier(double wavelength, double[] B, double[] C) {
		double l2 = wavelength * wavelength * 1e12, n2 = 1;
		for (int i = 0; i < B.length; i++)
			n2 += B[i] * l2 / (l2 - C[i]);
		return Math.sqrt(n2);
	}
}
