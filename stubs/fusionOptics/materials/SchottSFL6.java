/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Schott SF L6 dense flint (nd = 1.805), by the Sellmeier fit of
 * Schott's N-SF6, which has the same index.
 */
package fusionOptics.materials;

import fusionOptics.types.Material;

public class SchottSFL6 extends Material {
	private static final double[] B = { 1.77931763, 0.338149866, 2.08734474 };
	private static final double[] C = { 0.0133714182, 0.0617533621, 174.01759 };

	@Override
	public double getRefractiveIndex(double wavelength) {
		return sellmeier(wavelength, B, C);
	}
}
