/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. An axis-aligned box of six faces, normals outwards, the medium inside.
 */
package fusionOptics.optics;

import fusionOptics.types.Interface;
import fusionOptics.types.Medium;
import fusionOptics.types.Optic;
import fusionOptics.surfaces.Square;

public class Box extends Optic {

	/** Sides along x, y and z */
	public Box(String name, double[] centre, double sizeX, double sizeY, double sizeZ, Medium medium, Interface iface) {
		super(name);
		double[] size = { sizeX, sizeY, sizeZ };
		for (int i = 0; i < 3; i++) {
			int j = (i + 1) % 3, k = (i + 2) % 3;
			for (int sign = -1; sign <= 1; sign += 2) {
				double[] c = centre.clone(), n = new double[3], up = new double[3];
				c[i] += sign * size[i] / 2;
				n[i] = sign;
				up[j] = 1;
				addElement(new Square(name + "_" + "xyz".charAt(i) + (sign < 0 ? "-" : "+"), c, n, up, size[j], size[k],
						null, medium, iface));
			}
		}
	}
}
