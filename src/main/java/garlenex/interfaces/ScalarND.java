package garlenex.interfaces;

/**
 * A scalar field of any dimension, evaluated at many points at once.
 */
public interface ScalarND {

	/**
	 * @param pos positions as [coordinate][point]
	 * @return one value per point
	 */
	double[] eval(double[][] pos);
}
