/*
 * Draws from TruncatedUnivarGauss with fixed seeds and checks that every sample lands inside its
 * interval, that a truncation symmetric about mu keeps the sample mean at mu, and that an empty
 * interval is refused.
 */
package lanvaVio;

import junit.framework.TestCase;

public class TruncatedUnivarGaussTest extends TestCase {

	/** Samples stay within each kind of interval (central, one-sided, far tail, wide, infinite). */
	public void testSamplesWithinBounds() {
		TruncatedUnivarGauss rng = new TruncatedUnivarGauss();
		rng.setSeed(42);
		double[][] bounds = { { -0.5, 0.5 }, { 0.2, 3 }, { 4, 4.5 }, { -3, 3 }, { 1, Double.POSITIVE_INFINITY },
				{ Double.NEGATIVE_INFINITY, -5 } };
		for (double[] ab : bounds)
			for (int i = 0; i < 2000; i++) {
				// Each bound pair is in standard units around mu = 10, sigma = 2, so { 4, 4.5 }
				// asks for 18..19, four sigma out in the tail.
				double x = rng.nextTruncatedGaussian(10, 2, 10 + 2 * ab[0], 10 + 2 * ab[1]);
				assertTrue(ab[0] + ".." + ab[1] + ": " + x, x >= 10 + 2 * ab[0] && x <= 10 + 2 * ab[1]);
			}
		rng.nextTruncatedGaussian(0.3, Double.POSITIVE_INFINITY); // finite lower, infinite upper bound
		assertEquals(1, rng.method); // normal rejection, as a <= t4
	}

	public void testSymmetricTruncationMeanNearMu() {
		TruncatedUnivarGauss rng = new TruncatedUnivarGauss();
		rng.setSeed(7);
		double sum = 0;
		int n = 20000;
		for (int i = 0; i < n; i++)
			sum += rng.nextTruncatedGaussian(3, 1.5, 1, 5);
		assertEquals(3, sum / n, 0.03);
	}

	public void testEmptyIntervalRefused() {
		try {
			// Lower equals upper, so the interval holds no mass.
			new TruncatedUnivarGauss().nextTruncatedGaussian(1, 1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
