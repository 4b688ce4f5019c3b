package lanvaVio;

/** Colour maps as lists of {r, g, b} in 0..1. */
public class ColorMaps {

	/** n colours running blue, cyan, yellow, red */
	public static double[][] jet(int n) {
		double[][] c = new double[n][3];
		for (int i = 0; i < n; i++) {
			double x = n == 1 ? 0.5 : i / (n - 1.0);
			for (int k = 0; k < 3; k++)
				c[i][k] = Math.max(0, Math.min(1, 1.5 - Math.abs(4 * x - 3 + k)));
		}
		return c;
	}
}
