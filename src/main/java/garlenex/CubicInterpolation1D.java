package garlenex;

/**
 * Piecewise cubic Hermite interpolation of fp over xp. The derivative at each knot is the central
 * difference of its neighbours, one-sided at the two ends, so the curve passes through every knot
 * with a continuous first derivative. Sorting, spacing and extrapolation outside [minx, maxx] are
 * those of LinearInterpolation1D.
 */
public class CubicInterpolation1D extends LinearInterpolation1D {

	public CubicInterpolation1D(double[] xpInput, double[] fpInput) {
		super(xpInput, fpInput);
	}

	@Override
	public double[] eval(double[] x, double[] der) {
		// The linear pass gives the extrapolated points; those inside the knots are replaced.
		double[] ret = super.eval(x, der);
		for (int i = 0; i < x.length; i++) {
			int left = binarySearch(xp, x[i]);
			if (left < 0 || left >= nump - 1)
				continue;
			double h = xp[left + 1] - xp[left];
			double t = (x[i] - xp[left]) / h;
			double t2 = t * t, t3 = t2 * t;
			double f0 = fp[left], f1 = fp[left + 1];
			double d0 = knotDerivative(left) * h, d1 = knotDerivative(left + 1) * h;
			ret[i] = (2 * t3 - 3 * t2 + 1) * f0 + (t3 - 2 * t2 + t) * d0 + (3 * t2 - 2 * t3) * f1 + (t3 - t2) * d1;
			if (der != null)
				der[i] = ((6 * t2 - 6 * t) * (f0 - f1) + (3 * t2 - 4 * t + 1) * d0 + (3 * t2 - 2 * t) * d1) / h;
		}
		return ret;
	}

	private double knotDerivative(int i) {
		if (i == 0)
			return (fp[1] - fp[0]) / (xp[1] - xp[0]);
		if (i == nump - 1)
			return (fp[i] - fp[i - 1]) / (xp[i] - xp[i - 1]);
		return (fp[i + 1] - fp[i - 1]) / (xp[i + 1] - xp[i - 1]);
	}
}
