/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Fused silica: Malitson's Sellmeier fit; Verdet constant 3.67
 * rad/(T m) at 633 nm, scaled as 1/wavelength^2.
 */
package fusionOptics.materials;

import fusionOptics.types.Material;

public class FusedSilica extends Material {
	private static final double[] B = { 0.6961663, 0.4079426, 0.8974794 };
	private static final double[] C = { 0.0684043 * 0.0684043, 0.1162414 * 0.1162414, 9.896161 * 9.896161 };

	@Override
	public double getRefractiveIndex(double wavelength) {
		return sellmeier(wavelength, B, C);
	}

	@Override
	public double getVerdetConstant(double wavelength) {
		return 3.67 * Math.pow(633e-9 / wavelength, 2);
	}
}
