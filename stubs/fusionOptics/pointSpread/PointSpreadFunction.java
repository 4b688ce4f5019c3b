/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. The image of a point source: where its light lands on the image
 * plane and the Mueller matrix of the optics up to the polarisation plane.
 */
package fusionOptics.pointSpread;

import java.io.Serializable;

public abstract class PointSpreadFunction implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final double rt2 = Math.sqrt(0.5);

	/** Source position (m) */
	public double[] sourcePos;
	/** Sum over the collected rays' Mueller matrices divided by the rays sent: M[0][0] is the fraction collected */
	public double[][] mueller = new double[4][4];

	/** Input states for a Mueller matrix: linear along up, along right, at 45 degrees, circular (S3 = +1) */
	public static double[][] getInputStatesForMuellerCalc() {
		return new double[][] { { 1, 0, 0, 0 }, { 0, 0, 1, 0 }, { rt2, 0, rt2, 0 }, { rt2, 0, 0, -rt2 } };
	}

	/** Fits the spot to the points {x, y, M00, M01, ... M33}, collected from nRays rays */
	public void fit(double[][] points, int nRays) {
		mueller = new double[4][4];
		for (double[] p : points)
			for (int i = 0; i < 16; i++)
				mueller[i / 4][i % 4] += p[2 + i] / Math.max(nRays, 1);
		fitSpot(points);
	}

	/** Fits the spot's shape to the points, each weighted by its M00 (points[i][2]) */
	protected abstract void fitSpot(double[][] points);
}
