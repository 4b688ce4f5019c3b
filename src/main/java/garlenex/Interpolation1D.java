package garlenex;

/**
 * Interpolation of f sampled at the points x. Outside the points the extrapolation mode applies:
 * 1 returns the extrapolation value, 2 the nearest end value and 3 continues the end slope.
 */
public interface Interpolation1D {

	int getExtrapolationMode();

	double getExtrapolationValue();

	void setExtrapolation(int extrapolationMode, double extrapolationValue);

	/** Replaces the sampled values, in the order of getX(). */
	void setF(double[] f);

	boolean isEquallySpaced();

	double[] getX();

	double[] getF();

	double eval(double x);

	double[] eval(double[] x);

	/** As eval(x), filling der with df/dx at each x when der is not null. */
	double[] eval(double[] x, double[] der);
}
