package garlenex.interfaces;

/**
 * A vector field of any dimension, evaluated at many points at once.
 */
public interface VectorND {

	/**
	 * @param pos positions as [coordinate][point]
	 * @return field components as [component][point]
	 */
	double[][] eval(double[][] pos);
}
