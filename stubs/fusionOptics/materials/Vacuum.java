/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls.
 */
package fusionOptics.materials;

import fusionOptics.types.Material;

public class Vacuum extends Material {
	@Override
	public double getRefractiveIndex(double wavelength) {
		return 1.0;
	}
}
