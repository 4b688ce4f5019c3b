package garlenex;

/**
 * Interpolation of f sampled on a grid in x and y.
 */
public interface Interpolation2D {

	double eval(double x, double y);

	/** Values at the pairs (x[i], y[i]). */
	double[] eval(double[] x, double[] y);

	/** As eval(x, y), filling der with the derivatives at the point. */
	double eval(double x, double y, double[] der);

	/** As eval(x, y), filling der[i] with the derivatives at (x[i], y[i]). */
	double[] eval(double[] x, double[] y, double[][] der);
}
