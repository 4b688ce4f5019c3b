/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A group of elements moved and traced together.
 */
package fusionOptics.types;

import fusionOptics.Util;

import java.util.ArrayList;
import java.util.List;

public class Optic extends Element {
	protected List<Element> elements = new ArrayList<Element>();

	public Optic(String name) {
		super(name);
	}

	public Optic(String name, List<Element> elements) {
		super(name);
		this.elements.addAll(elements);
	}

	public void addElement(Element e) {
		elements.add(e);
	}

	/** Every surface in this optic and in the optics below it */
	public List<Surface> getSurfaces() {
		List<Surface> ret = new ArrayList<Surface>();
		for (Element e : elements) {
			if (e instanceof Surface)
				ret.add((Surface) e);
			else
				ret.addAll(((Optic) e).getSurfaces());
		}
		return ret;
	}

	@Override
	public void shift(double[] dX) {
		for (Element e : elements)
			e.shift(dX);
	}

	@Override
	public void rotate(double[] centre, double[][] matrix) {
		for (Element e : elements)
			e.rotate(centre, matrix);
	}

	/** Centre of the box around the elements' spheres */
	@Override
	public double[] getBoundarySphereCentre() {
		double[] min = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
		double[] max = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
		for (Element e : elements) {
			double[] c = e.getBoundarySphereCentre();
			double r = e.getBoundarySphereRadius();
			for (int i = 0; i < 3; i++) {
				min[i] = Math.min(min[i], c[i] - r);
				max[i] = Math.max(max[i], c[i] + r);
			}
		}
		return Util.mul(Util.plus(min, max), 0.5);
	}

	@Override
	public double getBoundarySphereRadius() {
		double[] c = getBoundarySphereCentre();
		double r = 0;
		for (Element e : elements)
			r = Math.max(r, Util.length(Util.minus(e.getBoundarySphereCentre(), c)) + e.getBoundarySphereRadius());
		return r;
	}

	/** Made from the elements' geometry, so the same setup gives the same hash in every run */
	@Override
	public int hashCode() {
		int h = name.hashCode();
		for (Element e : elements)
			h = 31 * h + e.hashCode();
		return h;
	}
}
