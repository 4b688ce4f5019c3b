/*
 * Stores a box's lower and upper corners as copies and hands out fresh copies, so no caller can
 * change the box.
 */
package seed.digeom;

/** The box min <= x <= max. */
public class RectangularDomain implements IDomain {
	private final double[] min, max;

	public RectangularDomain(double[] min, double[] max) {
		// Copying here means later edits to the caller's arrays leave the box unchanged.
		this.min = min.clone();
		this.max = max.clone();
	}

	@Override
	public double[] getBoundaryMin() {
		return min.clone();
	}

	@Override
	public double[] getBoundaryMax() {
		return max.clone();
	}
}
