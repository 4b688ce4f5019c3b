/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Anything that can be placed: a surface or an optic made of elements.
 */
package fusionOptics.types;

public abstract class Element {
	protected String name;

	public Element(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Moves the element by the vector */
	public abstract void shift(double[] dX);

	/** Turns the element about the point by the rotation matrix (p' = centre + M.(p - centre)) */
	public abstract void rotate(double[] centre, double[][] matrix);

	public abstract double[] getBoundarySphereCentre();

	public abstract double getBoundarySphereRadius();
}
