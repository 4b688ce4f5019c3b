package ralteVia.proc.transform;

import mds.GMDSFetcher;

/**
 * Feature transform whose image position is a full cubic in (lat, lon), and the inverse a full
 * cubic in (imgX, imgY), both least-squares fits to the points included in the fit.
 */
public class FeatureTransformCubic extends FeatureTransform {
	private static final int nTerms = 10;

	/** Coefficients of imgX, imgY in (lat, lon), and of lat, lon in (imgX, imgY). */
	private double[] cX, cY, cLat, cLon;

	/** Loads the points from GMDS and fits them. */
	public FeatureTransformCubic(GMDSFetcher gmds, String experiment, int pulse) {
		super(gmds, experiment, pulse);
		fit();
	}

	/** Refits both directions to the points included in the fit; fewer than ten leave it invalid. */
	private void fit() {
		cX = cY = cLat = cLon = null;
		int n = 0;
		for (Point p : points)
			if (p.includeInFit())
				n++;
		if (n < nTerms)
			return;
		double[][] fwd = new double[n][], inv = new double[n][];
		double[] x = new double[n], y = new double[n], lat = new double[n], lon = new double[n];
		int i = 0;
		for (Point p : points)
			if (p.includeInFit()) {
				fwd[i] = terms(p.lat, p.lon);
				inv[i] = terms(p.imgX, p.imgY);
				x[i] = p.imgX;
				y[i] = p.imgY;
				lat[i] = p.lat;
				lon[i] = p.lon;
				i++;
			}
		cX = leastSquares(fwd, x);
		cY = leastSquares(fwd, y);
		cLat = leastSquares(inv, lat);
		cLon = leastSquares(inv, lon);
	}

	@Override
	public double[] latlonToXY(double lat, double lon) {
		double[] t = terms(lat, lon);
		return new double[] { dot(cX, t), dot(cY, t) };
	}

	@Override
	public double[] xyToLatLon(double x, double y) {
		double[] t = terms(x, y);
		return new double[] { dot(cLat, t), dot(cLon, t) };
	}

	@Override
	public boolean isValid() {
		return cX != null && cY != null && cLat != null && cLon != null;
	}

	/**
	 * Unit sight-line vectors [iY][iX][xyz] from the view position through the centres of an
	 * nX by nY grid of image pixels; lat is the elevation and lon the azimuth of the vector.
	 */
	public double[][][] calcPixelVectors(int nX, int nY) {
		double[][][] v = new double[nY][nX][];
		for (int iY = 0; iY < nY; iY++)
			for (int iX = 0; iX < nX; iX++) {
				double[] ll = xyToLatLon((iX + 0.5) / nX, (iY + 0.5) / nY);
				v[iY][iX] = new double[] { Math.cos(ll[0]) * Math.cos(ll[1]), Math.cos(ll[0]) * Math.sin(ll[1]),
						Math.sin(ll[0]) };
			}
		return v;
	}

	private static double[] terms(double u, double v) {
		return new double[] { 1, u, v, u * u, u * v, v * v, u * u * u, u * u * v, u * v * v, v * v * v };
	}

	private static double dot(double[] a, double[] b) {
		double s = 0;
		for (int i = 0; i < a.length; i++)
			s += a[i] * b[i];
		return s;
	}

	/** Solves the normal equations A'A c = A'b by Gaussian elimination; null if singular. */
	private static double[] leastSquares(double[][] a, double[] b) {
		int m = a[0].length;
		double[][] n = new double[m][m + 1];
		for (int r = 0; r < a.length; r++)
			for (int i = 0; i < m; i++) {
				for (int j = 0; j < m; j++)
					n[i][j] += a[r][i] * a[r][j];
				n[i][m] += a[r][i] * b[r];
			}
		for (int c = 0; c < m; c++) {
			int piv = c;
			for (int r = c + 1; r < m; r++)
				if (Math.abs(n[r][c]) > Math.abs(n[piv][c]))
					piv = r;
			double[] t = n[c];
			n[c] = n[piv];
			n[piv] = t;
			if (Math.abs(n[c][c]) < 1e-300)
				return null;
			for (int r = 0; r < m; r++)
				if (r != c) {
					double f = n[r][c] / n[c][c];
					for (int j = c; j <= m; j++)
						n[r][j] -= f * n[c][j];
				}
		}
		double[] x = new double[m];
		for (int i = 0; i < m; i++)
			x[i] = n[i][m] / n[i][i];
		return x;
	}
}
