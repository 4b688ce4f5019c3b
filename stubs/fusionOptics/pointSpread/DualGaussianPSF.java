/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. A spot made of two 2D Gaussians (a core and a halo), fitted to the
 * weighted points by expectation maximisation.
 */
package fusionOptics.pointSpread;

public class DualGaussianPSF extends PointSpreadFunction {
	private static final long serialVersionUID = 1L;
	private int maxIterations;

	/** Share of the light, mean {x, y} and covariance {xx, xy, yy} of each Gaussian */
	public double[] fraction = new double[2];
	public double[][] mean = new double[2][2], cov = new double[2][3];

	public DualGaussianPSF(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	@Override
	protected void fitSpot(double[][] p) {
		int n = p.length;
		double[][] resp = new double[n][2];
		for (int i = 0; i < n; i++)
			resp[i] = new double[] { 0.5, 0.5 };
		for (int it = 0; it <= maxIterations; it++) {
			// M step, on a start where the core takes the same points as the halo but is narrower
			for (int k = 0; k < 2; k++) {
				double sw = 0, sx = 0, sy = 0;
				for (int i = 0; i < n; i++) {
					double w = p[i][2] * resp[i][k];
					sw += w;
					sx += w * p[i][0];
					sy += w * p[i][1];
				}
				mean[k] = new double[] { sx / sw, sy / sw };
				double[] c = new double[3];
				for (int i = 0; i < n; i++) {
					double w = p[i][2] * resp[i][k] / sw, dx = p[i][0] - mean[k][0], dy = p[i][1] - mean[k][1];
					c[0] += w * dx * dx;
					c[1] += w * dx * dy;
					c[2] += w * dy * dy;
				}
				double scale = it == 0 ? (k == 0 ? 0.25 : 4) : 1, floor = 1e-18;
				cov[k] = new double[] { c[0] * scale + floor, c[1] * scale, c[2] * scale + floor };
				fraction[k] = sw;
			}
			double total = fraction[0] + fraction[1];
			fraction[0] /= total;
			fraction[1] /= total;
			// E step
			for (int i = 0; i < n; i++) {
				double[] d = { density(0, p[i]), density(1, p[i]) };
				double s = d[0] + d[1];
				resp[i] = s > 0 ? new double[] { d[0] / s, d[1] / s } : new double[] { 0.5, 0.5 };
			}
		}
	}

	private double density(int k, double[] p) {
		double[] c = cov[k];
		double det = c[0] * c[2] - c[1] * c[1], dx = p[0] - mean[k][0], dy = p[1] - mean[k][1];
		double q = (c[2] * dx * dx - 2 * c[1] * dx * dy + c[0] * dy * dy) / det;
		return fraction[k] * Math.exp(-0.5 * q) / (2 * Math.PI * Math.sqrt(det));
	}
}
